/*
 * Reports location setting changes. A provider change is turned into a list of the enabled GPS and
 * network providers, and a mode change becomes a callback with no arguments. Both callbacks run on
 * the thread that delivered the broadcast. One shared instance comes from getInstance, and
 * registering the first listener adds both system registrations.
 */
package com.brabevel.core.receiver

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import com.brabevel.advertise
import com.brabevel.core.nativecore.wrappers.Plog

class LocationProviderChangeReceiver : PointrBroadcastReceiver<LocationProviderChangeReceiver.Listener>() {

    interface Listener : PointrBroadcastReceiver.Listener {
        fun onAvailableProvidersChanged(availableProviders: List<String>)
        fun onLocationServiceStateChanged()
    }

    companion object {

        private var instance: LocationProviderChangeReceiver? = null

        /**
         * Creates the instance lazily under a lock, so concurrent first callers share one object.
         */
        @Synchronized
        fun getInstance(): LocationProviderChangeReceiver {
            if (instance == null) {
                instance = LocationProviderChangeReceiver()
            }
            return checkNotNull(instance)
        }
    }

    /**
     * Handle un-staticed broadcast receiver actions
     *
     * @param context       the context
     * @param intent          intent to route
     */
    override fun handleIntent(context: Context, intent: Intent) {
        if (LocationManager.PROVIDERS_CHANGED_ACTION == intent.action) {
            // A safe cast lets a missing location service give null instead of throwing.
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

            val providers: MutableList<String> = ArrayList()

            if (locationManager != null) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    providers.add(LocationManager.GPS_PROVIDER)
                }
            }

            if (locationManager != null) {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    providers.add(LocationManager.NETWORK_PROVIDER)
                }
            }

            // Unlike the Bluetooth receiver, listeners are called directly here, with no executor.
            advertiser.advertise({ listener -> listener.onAvailableProvidersChanged(providers) })
        } else if (LocationManager.MODE_CHANGED_ACTION == intent.action) {
            advertiser.advertise({ listener -> listener.onLocationServiceStateChanged() })
        }
    }

    override fun onRegister(context: Context) {
        // Two registrations of one receiver; unregisterReceiver in onUnregister removes both
        // together.
        context.registerReceiver(this, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        context.registerReceiver(this, IntentFilter(LocationManager.MODE_CHANGED_ACTION))
    }

    override fun onUnregister(context: Context) {
        try {
            // If the receiver is no longer registered, the error is logged, not thrown.
            context.unregisterReceiver(this)
        } catch (iae: IllegalArgumentException) {
            Plog.i("LocationProvider couldn't be unregistered since it was already unregistered: " + iae.localizedMessage)
        } catch (re: RuntimeException) {
            Plog.i("LocationProvider couldn't be unregistered since it was already unregistered: " + re.localizedMessage)
        }
    }
}
