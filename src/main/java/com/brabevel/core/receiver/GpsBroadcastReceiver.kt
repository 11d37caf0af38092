/*
 * Forwards fused location results that arrive with the PROCESS_UPDATES action. The locations are
 * pulled from the intent, and each listener of the companion's advertiser gets them on a cached
 * thread pool. The base class's onReceive runs first, so this runs only while Pointr is not OFF.
 */
package com.brabevel.core.receiver

import android.content.Context
import android.content.Intent
import android.location.Location
import com.google.android.gms.location.LocationResult
import com.brabevel.advertise
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.util.PTRAdvertiserImpl
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class GpsBroadcastReceiver : PointrBroadcastReceiver<GpsBroadcastReceiver.Listener>() {

    interface Listener : PointrBroadcastReceiver.Listener {
        fun onGpsLocationsReceived(listOfGpsLocations: List<Location>)
    }

    companion object {

        /**
         * This advertiser is held by the companion, not by each instance, and is reached through
         * getAdvertiser. It is separate from the inherited per-instance advertiser that register
         * and unregister change.
         */
        private val advertiser = PTRAdvertiserImpl<Listener>()

        fun getAdvertiser(): PTRAdvertiserImpl<Listener> {
            return advertiser
        }
    }

    private val executor: ExecutorService = Executors.newCachedThreadPool()

    override fun handleIntent(context: Context, intent: Intent) {
        if ("com.brabevel.core.receiver.GpsBroadcastReceiver.action.PROCESS_UPDATES" == intent.action) {
            Plog.v("Processing gps location updates")

            // extractResult returns null when the intent carries no location result; that case is
            // only logged.
            val result: LocationResult? = LocationResult.extractResult(intent)
            if (result != null) {
                val locations: MutableList<Location> = result.locations
                // Location updates go to the shared advertiser of the companion
                GpsBroadcastReceiver.advertiser.advertise({ listener -> executor.submit { listener.onGpsLocationsReceived(locations) } })
            } else {
                Plog.w("No GPS location returned")
            }
        }
    }
}
