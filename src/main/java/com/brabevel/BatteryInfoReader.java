/*
 * Reads the sticky battery-changed broadcast and condenses it into a BatteryInfo that holds a plug
 * code and a charge fraction. Passing a null receiver registers nothing and only returns the last
 * sticky intent. If no such intent exists, the method logs a warning and returns null.
 */
package com.brabevel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brabevel.core.management.models.BatteryInfo;
import com.brabevel.core.nativecore.wrappers.Plog;

public abstract class BatteryInfoReader {

    @Nullable
    public static BatteryInfo getBatteryInfo(@NonNull Context context) {
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryIntent == null) {
            Plog.w(Intent.ACTION_BATTERY_CHANGED + " not found in matching filters");
            return null;
        }

        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // A full battery counts as charging, so its plug type is looked up as well.
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL);

        int chargePlug = 0;

        if (!isCharging) {
            chargePlug = 1; // unplugged
        } else {
            // A missing plug extra defaults to -1, which falls to the default case and gives code
            // 0.
            int androidPlugType = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            switch (androidPlugType) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    chargePlug = 2; // AC
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    chargePlug = 3; // USB
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    chargePlug = 4; // wireless
                    break;
                default:
                    chargePlug = 0; // unknown
                    Plog.w("Unexpected plug type. Setting to UNKNOWN");
                    break;
            }
        }

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Gives the fraction of full charge, e.g. level 45 with scale 100 gives 0.45.
        float batteryChargeLevelNormalized = ((float) level / (float) scale);

        return new BatteryInfo(chargePlug, batteryChargeLevelNormalized);
    }
}
