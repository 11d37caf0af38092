/*
 * Sharing directions as bit codes: Unknown 0, Share 1, Receive 2. At class initialization a static
 * map from each code to its constant is filled from values().
 */
package com.brabevel.core.locationsharing.models;

import com.brabevel.core.util.JniAccess;

import java.util.HashMap;
import java.util.Map;

@JniAccess
public enum LocationSharingDirection {
    Unknown(0),
    Share(1),
    Receive(1 << 1),
    /**
     * (1 << 1) + 1 = 3, so both the Share and Receive bits are set.
     */
    ShareReceive((1 << 1) + 1);

    private final int value;
    private final static Map<Integer, LocationSharingDirection> map = new HashMap<>();
    static {
        for (LocationSharingDirection innerEnum : values()) {
            map.put(innerEnum.value, innerEnum);
        }
    }

    private LocationSharingDirection(int value) {
        this.value = value;
    }

    private int getValue() {
        return value;
    }
}
