/*
 * Converts between dp and pixels with 160 dpi as the baseline: px = dp × densityDpi / 160. For
 * example, 10 dp at 480 dpi is 30 px. The Context overloads read the screen's densityDpi and pass
 * it on.
 */
package com.brabevel.core.map.helpers;

import android.content.Context;

/**
 * Unit Util for Map SDK.
 */
public class UnitUtil {
    public static float convertDpToPixel(float dp, Context context) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        return convertDpToPixel(dp, densityDpi);
    }

    public static float convertDpToPixel(float dp, float densityDpi) {
        return dp * (densityDpi / 160f);
    }

    public static float convertPixelsToDp(float px, Context context) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        return convertPixelsToDp(px, densityDpi);
    }

    public static float convertPixelsToDp(float px, float densityDpi) {
        // A densityDpi of 0 makes the divisor 0, so the float result is infinite or NaN.
        return px / (densityDpi / 160f);
    }
}
