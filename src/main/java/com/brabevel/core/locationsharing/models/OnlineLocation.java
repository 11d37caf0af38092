/*
 * Immutable snapshot, tagged JniAccess, of one shared location. It records whose location it is,
 * as an identifier pair plus a user name, along with the position, an orientation and the server
 * timestamp. Values are stored as passed, with no checks or conversions.
 */
package com.brabevel.core.locationsharing.models;

import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.util.JniAccess;

@JniAccess
public class OnlineLocation {

    private final IdentifierPair identifierPair;
    private final String userName;
    private final Location location;
    private final double orientation;
    private final long serverTimestamp;

    /**
     * Accepts null references and any orientation or timestamp value; nothing is validated.
     */
    public OnlineLocation(IdentifierPair identifierPair, String userName, Location location,
                          double orientation, long serverTimestamp) {
        this.identifierPair = identifierPair;
        this.userName = userName;
        this.location = location;
        this.orientation = orientation;
        this.serverTimestamp = serverTimestamp;
    }


    public IdentifierPair getIdentifierPair() {
        return identifierPair;
    }

    public String getUserName() {
        return userName;
    }

    public Location getLocation() {
        return location;
    }

    public double getOrientation() {
        return orientation;
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }
}
