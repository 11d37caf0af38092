/*
 * Peer types with an int code per constant: Unknown 0, Group 1, Geofence 2, All 3. valueOf(int)
 * resolves a code through a static map filled from values() at class initialization.
 */
package com.brabevel.core.locationsharing.models;

import java.util.HashMap;
import java.util.Map;

public enum LocationSharingPeerType {
    Unknown(0),
    Group(1),
    Geofence(1 << 1),
    All((1 << 1) + 1);


    private final int value;
    private final static Map<Integer, LocationSharingPeerType> map = new HashMap<>();

    static {
        for (LocationSharingPeerType innerEnum : values()) {
            map.put(innerEnum.value, innerEnum);
        }
    }

    private LocationSharingPeerType(int value) {
        this.value = value;
    }

    /**
     * Returns null for codes without a constant, e.g. -1 or 4, instead of Unknown.
     */
    public static LocationSharingPeerType valueOf(int locSharePeerType) {
        return map.get(locSharePeerType);
    }

    public int getValue() {
        return value;
    }
}
