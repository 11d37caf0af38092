/*
 * Wraps the fused location provider. It requests updates delivered by PendingIntent to
 * GpsBroadcastReceiver and forwards each location in a received batch to its own listeners.
 * startLocationUpdates registers with the receiver's advertiser and then requests updates.
 * stopLocationUpdates unregisters and removes the request using an equal PendingIntent.
 */
package com.brabevel.core.positioning.internal.gps

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.brabevel.LocationRequestParams
import com.brabevel.advertise
import com.brabevel.core.management.PermissionManager
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.receiver.GpsBroadcastReceiver
import com.brabevel.core.util.PTRAdvertiserImpl

open class PTRGpsLocationProviderClient(
    private val context: Context,
    private val permissionManager: PermissionManager,
) : PTRAdvertiserImpl<PTRGpsLocationProviderClient.Listener>(),
    GpsBroadcastReceiver.Listener {

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    interface Listener {

        fun onGpsLocationReceived(location: Location)
    }

    /**
     * Every call builds the same component, action and request code 0, so removeLocationUpdates
     * gets a PendingIntent matching the one used for the request. On S and later the mutability
     * flag is required, and mutable lets the provider attach the location results.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private fun createPendingIntent(): PendingIntent {
        val intent = Intent(context, GpsBroadcastReceiver::class.java)
            .setAction("com.brabevel.core.receiver.GpsBroadcastReceiver.action.PROCESS_UPDATES")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    @SuppressLint("MissingPermission")
    fun startLocationUpdates(locationRequestParams: LocationRequestParams) {
        // Only the while-in-use permission is checked, and on failure the method just returns, so
        // the caller gets no error signal.
        if (!permissionManager.hasLocationPermissionWhileInUse) {
            Plog.e("Location permission is not persent. Won't start to listen to gps updates!")
            return
        }

        val locationRequest = LocationRequest.create()
        // Maps the configured accuracy mode to a fused location priority
        val priority = when (locationRequestParams.accuracyMode) {
            // Example: accuracyMode 3 gives balanced power, while 0 or 8 falls through to no
            // power.
            1, 2 -> LocationRequest.PRIORITY_HIGH_ACCURACY
            3, 4 -> LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            5, 6, 7 -> LocationRequest.PRIORITY_LOW_POWER
            else -> LocationRequest.PRIORITY_NO_POWER
        }
        locationRequest.setPriority(priority)
        // Seconds become truncated milliseconds, so 2.5 gives 2500 and 0.0004 gives 0.
        locationRequest.setInterval((locationRequestParams.updateIntervalInSeconds * 1000).toLong())
        locationRequest.setFastestInterval((locationRequestParams.fastestUpdateIntervalInSeconds * 1000).toLong())

        // Registered before the request, so early broadcasts reach this client.
        GpsBroadcastReceiver.getAdvertiser().addListener(this)
        fusedLocationClient.requestLocationUpdates(locationRequest, createPendingIntent())
    }

    fun stopLocationUpdates() {
        GpsBroadcastReceiver.getAdvertiser().removeListener(this)
        fusedLocationClient.removeLocationUpdates(createPendingIntent())
    }

    override fun onGpsLocationsReceived(listOfGpsLocations: List<Location>) {
        // Locations are advertised in list order, one call per location; an empty batch advertises
        // nothing.
        for (location in listOfGpsLocations) {
            advertise { it.onGpsLocationReceived(location) }
        }
    }
}
