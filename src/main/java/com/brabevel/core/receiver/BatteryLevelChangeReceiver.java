/*
 * Reports battery changes to registered listeners through a single shared receiver. On
 * registration it subscribes the given context to power connect and disconnect and battery low and
 * okay broadcasts. Each matching intent is turned into a fresh BatteryInfo read from the context,
 * which is then advertised to every listener.
 */
package com.brabevel.core.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brabevel.BatteryInfoReader;
import com.brabevel.core.management.models.BatteryInfo;
import com.brabevel.core.util.AdvertiseFunction;

public class BatteryLevelChangeReceiver extends PointrBroadcastReceiver<BatteryLevelChangeReceiver.Listener> {

    private static volatile BatteryLevelChangeReceiver instance;

    @SuppressWarnings("unchecked")
    private void notifyBatteryChange(@Nullable final BatteryInfo batteryInfo) {
        // The cast tells the inherited advertiser which listener type the lambda targets, and the
        // unchecked warning comes from that generic cast.
        advertiser.advertise((AdvertiseFunction<BatteryLevelChangeReceiver.Listener>) listener -> listener.onBatteryChange(batteryInfo));
    }

    @Override
    protected void handleIntent(@NonNull Context context, @NonNull Intent intent) {
        // The battery state is read again from the context rather than from the intent's extras,
        // so the result does not depend on which of the four actions arrived.
        BatteryInfo batteryInfo = BatteryInfoReader.getBatteryInfo(context);
        notifyBatteryChange(batteryInfo);
    }

    @Override
    protected void onRegister(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        // Registration uses only these four actions, so battery percentage changes between the low
        // and okay thresholds produce no callback.
        context.registerReceiver(this, filter);
    }

    public interface Listener extends PointrBroadcastReceiver.Listener {
        void onBatteryChange(@Nullable BatteryInfo batteryInfo);
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock keeps two racing threads from creating two
     * receivers.
     */
    public static BatteryLevelChangeReceiver getInstance() {
        if (instance == null) {
            synchronized (BatteryLevelChangeReceiver.class) {
                if (instance == null) {
                    instance = new BatteryLevelChangeReceiver();
                }
            }
        }
        return instance;
    }
}
