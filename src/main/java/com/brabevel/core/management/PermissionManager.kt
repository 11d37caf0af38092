/*
 * Declares how clients watch and request Bluetooth, location and camera access: listeners receive
 * service and permission state changes, read-only properties report the current state, and request
 * methods ask for each service or permission. Most requests take an Activity and a requestId, and
 * three carry @RequiresApi minimum levels.
 */
package com.brabevel.core.management

import android.app.Activity
import android.os.Build
import androidx.annotation.RequiresApi
import com.brabevel.core.management.interfaces.Advertiser

interface PermissionManager : Advertiser<PermissionManager.Listener> {

    interface Listener : PTRListener {
        fun onBluetoothServiceStateUpdate(bluetoothServiceState: BluetoothServiceState)
        /**
         * Location service state arrives as a plain Boolean, whereas Bluetooth service state uses
         * BluetoothServiceState.
         */
        fun onLocationServiceStateUpdate(locationServiceState: Boolean)
        fun onBluetoothPermissionGranted(bluetoothPermissionState: BluetoothPermissionState)
        fun onLocationPermissionGranted(locationPermissionState: LocationPermissionState)
        fun onCameraPermissionGranted()
    }

    var shouldRequestBluetoothService: Boolean
    var shouldRequestBluetoothPermission: Boolean
    var shouldRequestLocationService: Boolean
    var shouldRequestLocationPermissionForAlways: Boolean
    var shouldRequestLocationPermissionForWhileInUse: Boolean
    var shouldRequestCameraPermission: Boolean

    val isBluetoothServicesEnabled: Boolean
    val isLocationServicesEnabled: Boolean
    val bluetoothPermissionState: BluetoothPermissionState
    val locationPermissionState: LocationPermissionState

    val hasBluetoothPermission: Boolean
    val hasLocationPermissionAlways: Boolean
    val hasLocationPermissionWhileInUse: Boolean
    val hasLocationPermissionAlwaysOrWhileInUse: Boolean
    val hasCameraPermission: Boolean

    /**
     * Unlike the other request methods, this one takes neither an Activity nor a requestId.
     */
    fun requestBluetoothService()

    /**
     * Callers must check Build.VERSION.SDK_INT against Build.VERSION_CODES.S before calling; the
     * same rule holds for the Q and M requests below.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    fun requestBluetoothPermission(activity: Activity, requestId: Int)

    fun requestLocationService(activity: Activity)

    @RequiresApi(Build.VERSION_CODES.Q)
    fun requestLocationPermissionForAlways(activity: Activity, requestId: Int)

    @RequiresApi(Build.VERSION_CODES.M)
    fun requestLocationPermissionForWhileInUse(activity: Activity, requestId: Int)

    fun requestCameraPermission(activity: Activity, requestId: Int)
}
