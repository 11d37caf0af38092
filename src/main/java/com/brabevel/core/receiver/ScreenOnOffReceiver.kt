/*
 * Reports screen on and off broadcasts as one boolean callback to the listeners. The shared
 * instance is set and read through the companion and may be null. The system registration starts
 * with the first listener and ends with the last.
 */
package com.brabevel.core.receiver

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.brabevel.advertise

class ScreenOnOffReceiver : PointrBroadcastReceiver<ScreenOnOffReceiver.Listener>() {

    companion object {

        private var instance: ScreenOnOffReceiver? = null

        /**
         * Returns whatever setInstance last stored, or null if it was never set.
         */
        fun getInstance(): ScreenOnOffReceiver? {
            return instance
        }

        fun setInstance(receiver: ScreenOnOffReceiver?) {
            instance = receiver
        }
    }

    override fun handleIntent(context: Context, intent: Intent) {
        if (Intent.ACTION_SCREEN_OFF == intent.action) {
            // The flag means the screen is off: SCREEN_OFF gives true and SCREEN_ON gives false.
            advertiser.advertise({ listener -> listener.onScreenStateChanged(true) })
        } else if (Intent.ACTION_SCREEN_ON == intent.action) {
            advertiser.advertise({ listener -> listener.onScreenStateChanged(false) })
        }
    }

    override fun onRegister(context: Context) {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        context.registerReceiver(this, filter)
    }

    override fun onUnregister(context: Context) {
        // Unlike the other receivers, an IllegalArgumentException from unregisterReceiver is not
        // caught here.
        context.unregisterReceiver(this)
    }

    interface Listener : PointrBroadcastReceiver.Listener {
        fun onScreenStateChanged(isScreenOff: Boolean)
    }
}
