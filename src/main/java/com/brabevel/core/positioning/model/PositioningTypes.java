/*
 * Exposes sentinel values for invalid floating-point and integer readings, read once from the
 * native library loaded in the static block, plus the set of states a positioning service can
 * report.
 */
package com.brabevel.core.positioning.model;

import com.brabevel.core.util.JniAccess;

@JniAccess
public class PositioningTypes {
    static{
        System.loadLibrary("multiplatform");
    }

    /**
     * Both constants are filled by native calls during class initialisation, so the library load
     * above must run first.
     */
    public static final double INVALID_FLOAT = getInvalidFloat();
    public static final int INVALID_INTEGER = getInvalidInteger();

    private static native int getInvalidInteger();
    private static native double getInvalidFloat();

    @JniAccess
    public enum PositioningServiceState
    {
        PositioningServiceUnknown,
        PositioningServiceNotAuthorised,
        PositioningServiceNoBluetooth,
        PositioningServiceUnsupportedHardware,
        PositioningServiceNotStarted,
        PositioningServiceError,
        PositioningServiceOK
    }
}
