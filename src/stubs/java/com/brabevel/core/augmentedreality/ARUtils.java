/*
 * Returns fixed answers whatever Context it is given. AR counts as supported and never still being
 * processed, and availability is always SUPPORTED_INSTALLED, reported both as that constant's
 * ordinal and as its name. The private constructor prevents instances.
 */
package com.brabevel.core.augmentedreality;

import android.content.Context;

/**
 * Stands in for the AR add-on's ARUtils (an engine-based add-on that can't be had here), which ARHelper reaches by
 * name through reflection: it answers as an installed add-on on a device that supports AR.
 */
public final class ARUtils {
    private ARUtils() {}

    public static boolean isArSupported(Context context) {
        return true;
    }

    public static boolean isArStatusStillBeingProcessed(Context context) {
        return false;
    }

    public static int getArCoreApkAvailabilityOrdinal(Context context) {
        return ARHelper.ARCoreAvailability.SUPPORTED_INSTALLED.ordinal();
    }

    public static String getArCoreApkAvailabilityName(Context context) {
        return ARHelper.ARCoreAvailability.SUPPORTED_INSTALLED.name();
    }
}
