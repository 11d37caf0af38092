/*
 * Notification channels with an int code per constant: Manual 0, Email 1, SMS 2, Push 3.
 * valueOf(int) looks a code up in a static map filled from values() at class initialization.
 */
package com.brabevel.core.locationsharing.models;

import java.util.HashMap;
import java.util.Map;

public enum LocationSharingNotificationType {

    Manual(0),
    Email(1),
    SMS(1 << 1),
    Push((1 << 1) + 1);

    private final int value;
    private final static Map<Integer, LocationSharingNotificationType> map = new HashMap<>();

    static {
        for (LocationSharingNotificationType innerEnum : values()) {
            map.put(innerEnum.value, innerEnum);
        }
    }

    private LocationSharingNotificationType(int value) {
        this.value = value;
    }

    /**
     * Returns null for a code with no constant, e.g. 4; this differs from Enum.valueOf(String),
     * which throws.
     */
    public static LocationSharingNotificationType valueOf(int locShareNotifType) {
        return map.get(locShareNotifType);
    }

    public int getValue() {
        return value;
    }
}
