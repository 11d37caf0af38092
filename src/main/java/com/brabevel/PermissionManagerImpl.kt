/*
 * Reports and requests the Bluetooth, location and camera permissions and services the SDK relies
 * on. Construction calls start, which registers with the location-provider and Bluetooth-state
 * receivers and hands the permissions not yet granted to the permission registry. Receiver and
 * grant callbacks become listener calls by posting a block through postToAdvertiser to the shared
 * advertiser, which addListener and removeListener fill. State getters query the system on every
 * read, branching by API level, while the request methods only ask the system or log that nothing
 * is needed. dispose reverses start and drops the listeners.
 */
package com.brabevel

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.brabevel.core.management.BluetoothPermissionState
import com.brabevel.core.management.LocationPermissionState
import com.brabevel.core.management.PermissionManager
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.receiver.BluetoothStateChangeReceiver
import com.brabevel.core.receiver.LocationProviderChangeReceiver
import com.brabevel.core.util.PTRAdvertiserImpl
import com.brabevel.core.util.PermissionRegistry
import java.util.concurrent.atomic.AtomicBoolean

internal class PermissionManagerImpl(
  private val context: Context,
  private val permissionRegistry: PermissionRegistry
) : PermissionManager, PermissionRegistry.Listener, LocationProviderChangeReceiver.Listener, BluetoothStateChangeReceiver.Listener {

  /**
   * These flags all default to true and are exposed through the interface; no code in this class
   * reads them.
   */
  override var shouldRequestBluetoothService = true
  override var shouldRequestBluetoothPermission = true
  override var shouldRequestLocationService = true
  override var shouldRequestLocationPermissionForAlways = true
  override var shouldRequestLocationPermissionForWhileInUse = true
  override var shouldRequestCameraPermission = true

  /**
   * Holds the PermissionManager listeners; every notification goes through it via
   * postToAdvertiser.
   */
  private val advertiser = PTRAdvertiserImpl<PermissionManager.Listener>()

  /**
   * Guards start so the receivers and registry listener are registered once per start/dispose
   * cycle.
   */
  private val started = AtomicBoolean(false)

  /**
   * Registration happens at construction, so receiver callbacks can arrive before any listener is
   * added.
   */
  init {
    start()
  }

  /**
   * These receiver registrations stay active until dispose unregisters them; Pointr.start() makes
   * them again after a stop.
   */
  fun start() {
    // Only the caller that flips false to true proceeds; a second start before dispose returns at
    // once.
    if (!started.compareAndSet(false, true)) return
    LocationProviderChangeReceiver.getInstance().register(context, this)
    BluetoothStateChangeReceiver.getInstance().register(context, this)

    val permissions = ArrayList<String>()
    // Up to API R the two legacy Bluetooth permissions are added together, and only when neither
    // is held; holding either one adds nothing.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R &&
      !hasPermission(Manifest.permission.BLUETOOTH_ADMIN) && !hasPermission(Manifest.permission.BLUETOOTH)) {
      permissions.add(Manifest.permission.BLUETOOTH_ADMIN)
      permissions.add(Manifest.permission.BLUETOOTH)
    }
    // COARSE is added alongside FINE, but only a missing FINE triggers it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
      permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
      permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
      permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }
    // From API S both runtime Bluetooth permissions are added only when neither is held.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      !hasPermission(Manifest.permission.BLUETOOTH_CONNECT) && !hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
      permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
      permissions.add(Manifest.permission.BLUETOOTH_SCAN)
    }
    if (!hasPermission(Manifest.permission.CAMERA)) {
      permissions.add(Manifest.permission.CAMERA)
    }
    // The list may be empty when everything is already granted; it is still registered.
    permissionRegistry.registerListener(permissions, this, 1000, true)
  }

  /**
   * Any exception from the check is logged and counted as not granted.
   */
  private fun hasPermission(permission: String): Boolean {
    return try {
      ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    } catch (e: Exception) {
      Plog.w(e.localizedMessage)
      false
    }
  }

  /**
   * Each block is wrapped in ListenerCallbackWrapper before the advertiser sends it.
   */
  private fun postToAdvertiser(block: (PermissionManager.Listener) -> Unit) {
    advertiser.advertise(ListenerCallbackWrapper(block))
  }

  /**
   * requestBluetoothService checks for a null adapter before it reads this property.
   */
  override val isBluetoothServicesEnabled: Boolean
    get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.isEnabled

  override val isLocationServicesEnabled: Boolean
    get() {
      val service = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      // Below API P, either the network or the GPS provider being on counts as enabled.
      return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) service.isLocationEnabled
      else (service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        || service.isProviderEnabled(LocationManager.GPS_PROVIDER))
    }

  /**
   * Always is checked first. Below Q, FINE alone counts as Always.
   */
  override val locationPermissionState: LocationPermissionState
    get() = when {
      // Example on API Q or later: FINE without BACKGROUND gives WhileInUse, no FINE gives
      // Indeterminate, and BACKGROUND alone gives Always.
      hasLocationPermissionAlways -> LocationPermissionState.Always
      hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) -> LocationPermissionState.WhileInUse
      else -> LocationPermissionState.Indeterminate
    }

  override val bluetoothPermissionState: BluetoothPermissionState
    get() = when {
      // Below API S the result is Ineligible even though hasBluetoothPermission is true there.
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && hasBluetoothPermission -> BluetoothPermissionState.Granted
      Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> BluetoothPermissionState.Ineligible
      else -> BluetoothPermissionState.Indeterminate
    }

  /**
   * Below API S this is always true; from S both CONNECT and SCAN must be held.
   */
  override val hasBluetoothPermission: Boolean
    get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
      || (hasPermission(Manifest.permission.BLUETOOTH_CONNECT) && hasPermission(Manifest.permission.BLUETOOTH_SCAN))

  /**
   * Below API Q, FINE stands in for Always; from Q only BACKGROUND counts.
   */
  override val hasLocationPermissionAlways: Boolean
    get() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
      else hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

  override val hasLocationPermissionWhileInUse: Boolean
    get() = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

  /**
   * Below API Q this equals the FINE check, since Always is FINE there.
   */
  override val hasLocationPermissionAlwaysOrWhileInUse: Boolean
    get() = hasLocationPermissionAlways || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

  override val hasCameraPermission: Boolean
    get() = hasPermission(Manifest.permission.CAMERA)

  /**
   * Handles three cases: no adapter only logs, a disabled adapter prompts for enabling when
   * permission allows, and an enabled one only logs.
   */
  @SuppressLint("MissingPermission")
  override fun requestBluetoothService() {
    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    if (bluetoothManager.adapter == null) {
      Plog.w("Your device does not support bluetooth.")
    } else if (!isBluetoothServicesEnabled) {
      if (hasBluetoothPermission) {
        // NEW_TASK is needed because the context need not be an Activity.
        context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).apply {
          flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        })
      } else {
        Plog.w("Don't have necessary Bluetooth Permissions for enabling Bluetooth Service.")
      }
    } else {
      Plog.i("Bluetooth Service is already enabled.")
    }
  }

  @RequiresApi(Build.VERSION_CODES.S)
  override fun requestBluetoothPermission(activity: Activity, requestCode: Int) {
    if (!hasBluetoothPermission) {
      // CONNECT and SCAN are asked for together; the outcome goes to the activity's permission
      // result callback with requestCode.
      activity.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), requestCode)
    } else {
      Plog.i("Already has Bluetooth Permission.")
    }
  }

  override fun requestLocationService(activity: Activity) {
    if (!isLocationServicesEnabled) {
      // A high-accuracy request is built only to let the settings client check whether the
      // device's settings meet it.
      val locationRequest: LocationRequest = LocationRequest.create()
        .setInterval(100000)
        .setFastestInterval(1000)
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
      val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
      val client = LocationServices.getSettingsClient(activity)
      val task = client.checkLocationSettings(builder.build())
      // Both listeners are scoped to the activity, so they are dropped when it stops.
      task.addOnSuccessListener(activity) { onLocationSettingsSatisfied(it) }
        .addOnFailureListener(activity) { resolveLocationSettings(activity, it) }
    } else {
      Plog.i("Location Service is already enabled.")
    }
  }

  @RequiresApi(Build.VERSION_CODES.Q)
  override fun requestLocationPermissionForAlways(activity: Activity, requestCode: Int) {
    // BACKGROUND can only be asked for once FINE is held, so without FINE this logs and returns.
    if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
      Plog.w("To be able to ask for Location Permission For Always, Location Permission For While in Use should already had been granted.")
      return
    }
    if (!hasLocationPermissionAlways) {
      // Asks only for BACKGROUND, separately from FINE.
      activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), requestCode)
    } else {
      Plog.i("Location Permission For Always is already granted.")
    }
  }

  @RequiresApi(Build.VERSION_CODES.M)
  override fun requestLocationPermissionForWhileInUse(activity: Activity, requestCode: Int) {
    if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
      // Only FINE is requested here, although start also lists COARSE.
      activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
    } else {
      Plog.i("Location Permission For While in Use is already granted.")
    }
  }

  @RequiresApi(Build.VERSION_CODES.M)
  override fun requestCameraPermission(activity: Activity, requestCode: Int) {
    if (!hasPermission(Manifest.permission.CAMERA)) {
      activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), requestCode)
    } else {
      Plog.i("Camera permission is already granted.")
    }
  }

  /**
   * Settings already met: nothing to do.
   */
  private fun onLocationSettingsSatisfied(response: LocationSettingsResponse?) {}

  private fun resolveLocationSettings(activity: Activity, ex: Exception) {
    // Only a ResolvableApiException gets the system resolution dialog; other failures are dropped
    // silently.
    if (ex is ResolvableApiException) {
      try {
        // The result comes back to the activity with LocationsServicesPermissionRequestCode.
        ex.startResolutionForResult(activity, LocationsServicesPermissionRequestCode)
      } catch (e: IntentSender.SendIntentException) {
        Plog.w(e.localizedMessage)
      }
    }
  }

  override fun onLocationServiceStateChanged() {
    // The enabled state is re-read when the change arrives, not taken from the broadcast.
    postToAdvertiser { listener -> listener.onLocationServiceStateUpdate(isLocationServicesEnabled) }
  }

  override fun onBluetoothStateChanged(state: Int) {
    when (state) {
      // Transitional states such as turning on or off match no branch and send nothing.
      BluetoothAdapter.STATE_ON -> postToAdvertiser(BluetoothOnStateNotifier)
      BluetoothAdapter.STATE_OFF -> postToAdvertiser(OffStateNotifier)
    }
  }

  override fun onBluetoothCorrupted() {
    postToAdvertiser(CorruptedStateNotifier)
  }

  override fun onBluetoothRestored() {
    postToAdvertiser(OnStateNotifier)
  }

  /**
   * Provider list changes are ignored; onLocationServiceStateChanged covers service state.
   */
  override fun onAvailableProvidersChanged(availableProviders: List<String>) {}

  override fun onPermissionGranted(grantedPermissions: List<String>) {
    // Copied so removing CONNECT leaves the caller's list untouched.
    val permissions = grantedPermissions.toMutableList()
    // Both Bluetooth permissions granted together are reported to listeners only once.
    if (permissions.containsAll(listOf(
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN
      ))) {
      // Example: [CONNECT, SCAN, CAMERA] becomes [SCAN, CAMERA], giving one Bluetooth and one
      // camera notification. remove drops only the first CONNECT.
      permissions.remove(Manifest.permission.BLUETOOTH_CONNECT)
    }
    // Permissions matching no branch, such as COARSE, BLUETOOTH or BLUETOOTH_ADMIN, send nothing;
    // duplicates send duplicate notifications.
    for (permission in permissions) {
      when (permission) {
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN ->
          postToAdvertiser(BluetoothPermissionGranted.INSTANCE)
        Manifest.permission.ACCESS_FINE_LOCATION -> // We'll notify listeners that Location while in Use permission has been granted.
          postToAdvertiser(LocationWhileInUseGranted.INSTANCE)
        Manifest.permission.ACCESS_BACKGROUND_LOCATION ->
          postToAdvertiser(LocationAlwaysGranted.INSTANCE)
        Manifest.permission.CAMERA ->
          postToAdvertiser(CameraPermissionGranted.INSTANCE)
      }
    }
  }

  /**
   * This undoes the start registrations and drops every listener. The instance sends no further
   * notifications until start runs again.
   */
  fun dispose() {
    // Reset first so a later start can register again.
    started.set(false)
    LocationProviderChangeReceiver.getInstance().unregister(context, this)
    BluetoothStateChangeReceiver.getInstance().unregister(context, this)
    // Listeners removed here are not restored by start; callers must add them again.
    advertiser.apply { removeAllListeners() }
  }

  override fun addListener(listener: PermissionManager.Listener) {
    advertiser.addListener(listener)
  }

  override fun removeListener(listener: PermissionManager.Listener) {
    advertiser.removeListener(listener)
  }

  companion object {
    /**
     * Request code for the location-settings resolution, separate from the caller-supplied
     * permission request codes.
     */
    private const val LocationsServicesPermissionRequestCode = 42191
  }
}
