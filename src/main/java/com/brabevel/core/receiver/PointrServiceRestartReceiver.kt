/*
 * Restarts Pointr's foreground service when it gets the restart action, using PointrServiceParams
 * sent as a parcelable extra. It extends BroadcastReceiver directly, so it skips
 * PointrBroadcastReceiver's state recovery.
 */
package com.brabevel.core.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brabevel.core.management.Pointr
import com.brabevel.core.service.PointrServiceParams

class PointrServiceRestartReceiver : BroadcastReceiver() {

    companion object {
        private const val ACTION_RESTART: String = "com.brabevel.core.receiver.RESTART_ACTION"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Other actions and a null intent are ignored.
        if(intent != null && intent.getAction() == ACTION_RESTART) {
            val pointr = Pointr.getPointr()
            val pointrServiceParams = intent.getParcelableExtra<PointrServiceParams>("BUNDLE_PARAMS")
            // Both Pointr and the params must exist. The keep-CPU-on flag comes from Pointr's
            // stored settings, not from the intent.
            if (pointr != null && pointrServiceParams != null) {
                pointr.startAsForegroundService(pointrServiceParams, pointr.keyValueStore.getBoolean("POINTR_KEEP_CPU_ON"))
            }
        }
    }
}
