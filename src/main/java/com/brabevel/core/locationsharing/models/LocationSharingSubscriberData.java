/*
 * Holder, tagged JniAccess, of a sharing token, the subscribers as identifier pairs and an expiry
 * timestamp, each set once in the constructor.
 */
package com.brabevel.core.locationsharing.models;

import com.brabevel.core.util.JniAccess;

import java.util.List;

@JniAccess
public class LocationSharingSubscriberData {

    private final String token;
    private final List<IdentifierPair> subscribers;
    private final long expiryTimestamp;

    public LocationSharingSubscriberData(String token, List<IdentifierPair> subscribers, long expiryTimestamp) {
        this.token = token;
        // Keeps the caller's list reference, so later changes to that list show through
        // getSubscribers.
        this.subscribers = subscribers;
        this.expiryTimestamp = expiryTimestamp;
    }

    public String getToken() {
        return token;
    }

    public List<IdentifierPair> getSubscribers() {
        return subscribers;
    }

    public long getExpiryTimestamp() {
        return expiryTimestamp;
    }
}
