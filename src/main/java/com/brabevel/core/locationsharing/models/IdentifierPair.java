/*
 * Immutable pair of an external and an internal identifier string, tagged JniAccess. Both fields
 * are set once in the constructor, which does not reject null.
 */
package com.brabevel.core.locationsharing.models;

import com.brabevel.core.util.JniAccess;

@JniAccess
public class IdentifierPair {

    private final String externalIdentifier;
    private final String internalIdentifier;


    public IdentifierPair(String externalIdentifier, String internalIdentifier) {
        this.externalIdentifier = externalIdentifier;
        this.internalIdentifier = internalIdentifier;
    }


    public String getExternalIdentifier() {
        return externalIdentifier;
    }

    public String getInternalIdentifier() {
        return internalIdentifier;
    }
}
