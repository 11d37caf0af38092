/*
 * Tracks whether BLE, location services, location permission and AR are usable on the device, and
 * pushes each result to a native core through JNI as a numeric feature/state pair. start() takes a
 * one-time snapshot of every feature and registers with the Bluetooth and location-provider
 * receivers; when location permission is missing, it also registers with the permission registry
 * at a 5000 ms interval. After that, the callback overrides report later changes. The last
 * location-permission state is saved under one key in the key-value store, so a later start() can
 * tell a revoked grant from one never given. An atomic started flag pairs each start() with one
 * stop(), which undoes the registrations.
 */
package com.brabevel.core.feature

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import com.brabevel.NativeAdvertiserBase
import com.brabevel.core.augmentedreality.ARHelper
import com.brabevel.core.db.KeyValueStore
import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.PermissionManager
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.receiver.BluetoothStateChangeReceiver
import com.brabevel.core.receiver.LocationProviderChangeReceiver
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess
import com.brabevel.core.util.PermissionRegistry
import java.util.concurrent.atomic.AtomicBoolean

/**
 * nativeRef is kept as nativePtr and passed to every external call; the base class also receives
 * it for native listener registration.
 */
open class FeatureAvailabilityCoordinator(
    nativeRef: CppSharedPtr,
    private val context: Context,
    private val storage: KeyValueStore,
    private val permissionRegistry: PermissionRegistry,
    private val permissionManager: PermissionManager,
) : NativeAdvertiserBase<FeatureAvailabilityCoordinator.Listener>(nativeRef), BluetoothStateChangeReceiver.Listener,
    LocationProviderChangeReceiver.Listener,
    PermissionRegistry.Listener {
    companion object {
        init {
            // The companion initializer loads the native library when the class is first
            // initialized, so the external functions below are bound before any instance can call
            // them.
            System.loadLibrary("multiplatform")
        }

        /**
         * The same list instances are used to register and unregister with permissionRegistry, so
         * both calls refer to one subscription.
         */
        private val basicLocationPermissions = listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        /**
         * Used only on Android Q and later, where background location is a separate permission
         * from the two basic ones.
         */
        private val backgroundLocationPermissions = listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
    }

    @JniAccess
    interface Listener : PTRListener {
        /**
         * Native listeners implement this interface and are attached through
         * registerNativeListener and addListener0.
         */
        fun onFeatureAvailabilityCoordinatorFeatureStateChanged(feature: Int, state: Int)
    }

    @SuppressLint("AnnotateVersionCheck")
    private fun isAndroidQOrLater() = Build.VERSION.SDK_INT > Build.VERSION_CODES.P

    @TargetApi(Build.VERSION_CODES.Q)
    private fun getLocationPermissionState(): Int {
        // The result is 5 when both while-in-use and always are held, 4 when only while-in-use is
        // held, and 8 when while-in-use is missing; the always check is skipped in that last case.
        return if (permissionManager.hasLocationPermissionWhileInUse) {
            if (permissionManager.hasLocationPermissionAlways) {
                5
            } else {
                4
            }
        } else {
            8
        }
    }

    private fun onBleTurnedOff(reason: Int) {
        Plog.w("Ble turned off. Advertise BLE state set to OFF")
        // Feature 2 is the code used for every BLE update here; the callers pass reason 2 for
        // STATE_OFF, 9 when Bluetooth is corrupted and 3 when it is restored.
        updateNativeFeatureStateChanged0(nativePtr, 2, reason)
    }

    private fun onLocationPermissionRevoked(reason: Int) {
        Plog.w("Revoked location permission state is $reason")
        // The stored value is read on the next start(), which treats a stored 5 as proof that
        // permission was granted before.
        storage.putLong(
            "LOCATION_PERMISSION_STATE_KEY",
            reason.toLong()
        )
        updateNativeFeatureStateChanged0(
            nativePtr,
            3,
            reason
        )
    }

    private fun onLocationPermissionGranted(reason: Int) {
        Plog.v("Granted location permission state is $reason")
        storage.putLong(
            "LOCATION_PERMISSION_STATE_KEY",
            reason.toLong()
        )
        updateNativeFeatureStateChanged0(
            nativePtr,
            3,
            reason
        )
    }

    // feature and state are the numeric codes understood by the native core
    private external fun updateNativeFeatureStateChanged0(
        nativeRef: CppSharedPtr,
        feature: Int,
        state: Int
    )

    /**
     * Returns whatever integer the native core holds for the given feature code;
     * isFeatureAvailable only forwards to it.
     */
    private external fun isFeatureAvailable0(
        nativeRef: CppSharedPtr,
        feature: Int
    ): Int

    protected open external fun addListener0(nativePointer: CppSharedPtr, listener: Listener): CppSharedPtr

    fun start() {

        // compareAndSet lets only one caller move started from false to true, so concurrent or
        // repeated calls return early without registering receivers twice.
        if (!started.compareAndSet(false, true)) {
            Plog.v("${FeatureAvailabilityCoordinator::class.java} is already started. Won't start again")
            return
        }

        //Check BLE state
        Plog.v("Checking BLE state")
        // Without BLE hardware, state 6 is sent and no receiver is registered, so no later BLE
        // changes are reported.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Plog.w("Device does not support BLE!")
            updateNativeFeatureStateChanged0(
                nativePtr,
                2,
                6
            )
        } else {
            // Registering before reading the adapter means a toggle that happens between the two
            // steps still arrives as a callback.
            BluetoothStateChangeReceiver.getInstance().register(context, this)

            // A null BluetoothManager or adapter fails the == true test and is reported like a
            // disabled adapter, with state 2.
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            if (bluetoothManager?.adapter?.isEnabled == true) {
                Plog.v("Bluetooth is enabled. Setting BLE state ON")
                updateNativeFeatureStateChanged0(nativePtr, 2, 3)
            } else {
                Plog.v("Bluetooth is not enabled. Setting BLE state OFF")
                updateNativeFeatureStateChanged0(
                    nativePtr,
                    2,
                    2
                )
            }
        }

        //Check Location services
        Plog.v("Checking Location services")
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            Plog.w("Device does not support GPS")
            updateNativeFeatureStateChanged0(
                nativePtr,
                1,
                6
            )
        } else {
            LocationProviderChangeReceiver.getInstance().register(context, this)

            // GPS is checked first and the network provider second; either one enabled gives state
            // 3, and state 2 is sent only when both are off or the manager is null.
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            if (locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
                Plog.v("gps enabled. Setting Locations services state to ON")
                updateNativeFeatureStateChanged0(nativePtr, 1, 3)
            } else if (locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
                Plog.v("gps is not enabled but network is enabled. Setting Locations services state to ON")
                updateNativeFeatureStateChanged0(nativePtr, 1, 3)
            } else {
                Plog.w("Neither gps nor network is enabled. Setting Location services state to OFF")
                updateNativeFeatureStateChanged0(
                    nativePtr,
                    1,
                    2
                )
            }
        }

        var locationPermissionGrantedAlreadyWhenStarted = false
        // On Q and later, only the always permission counts as granted. A user with only
        // while-in-use falls through to the revoked path, which reports state 4.
        if (if (isAndroidQOrLater()) permissionManager.hasLocationPermissionAlways else permissionManager.hasLocationPermissionWhileInUse) {
            Plog.v("LocationPermission is granted. Setting permission state to ON")
            storage.putLong(
                "LOCATION_PERMISSION_STATE_KEY",
                5L
            )
            onLocationPermissionGranted(
                5
            )
            locationPermissionGrantedAlreadyWhenStarted = true
        }

        if (!locationPermissionGrantedAlreadyWhenStarted) {
            if (isAndroidQOrLater()) {
                // A stored 5 with no current grant means permission was removed since it was last
                // recorded.
                if (storage.getLong(
                        "LOCATION_PERMISSION_STATE_KEY"
                    ).toInt() == 5
                ) {
                    Plog.w("Location permission was previously granted. It's now revoked!")
                    onLocationPermissionRevoked(
                        getLocationPermissionState()
                    )
                }

                Plog.v("Location permission is not granted. Start periodic checker")
                // This call runs on every Q+ start without a full grant, so the native core always
                // gets the current state (4 or 8), whether or not anything was stored before.
                onLocationPermissionRevoked(
                    getLocationPermissionState()
                )
                // Both lists are polled every 5000 ms; onPermissionGranted recomputes the state
                // whichever subscription fires.
                permissionRegistry.registerListener(
                    backgroundLocationPermissions,
                    this,
                    5000L
                )
                permissionRegistry.registerListener(basicLocationPermissions, this, 5000L)
            } else {
                if (storage.getLong(
                        "LOCATION_PERMISSION_STATE_KEY"
                    ).toInt() == 5
                ) {
                    Plog.w("Location permission was previously granted. It's now revoked!")
                    // Before Q, a permission state is sent at start only when a stored 5 shows an
                    // earlier grant; a first run without permission sends none.
                    onLocationPermissionRevoked(
                        8
                    )
                }

                Plog.v("Location permission is not granted. Start periodic checker")
                permissionRegistry.registerListener(basicLocationPermissions, this, 5000L)
            }
        }
        when {
            ARHelper.isArLibraryPresent() -> {
                when {
                    ARHelper.isArSupported(context) -> {
                        // The value is compared by ordinal with ARHelper's enum. The three
                        // UNKNOWN_* results only log, so they send no AR state at all.
                        val availability = ARHelper.getArCoreApkAvailabilityOrdinal(context)
                        when {
                            (availability == ARHelper.ARCoreAvailability.SUPPORTED_INSTALLED.ordinal) -> {
                               updateNativeFeatureStateChanged0(nativePtr, 6, 14)
                            }
                            (availability == ARHelper.ARCoreAvailability.SUPPORTED_APK_TOO_OLD.ordinal) -> {
                                Plog.e("AR apk is too old to initiate.")
                                updateNativeFeatureStateChanged0(nativePtr, 6, 22)
                            }
                            (availability == ARHelper.ARCoreAvailability.SUPPORTED_NOT_INSTALLED.ordinal) -> {
                                Plog.e("ARCore is not installed.")
                                updateNativeFeatureStateChanged0(nativePtr, 6, 20)
                            }
                            (availability == ARHelper.ARCoreAvailability.UNSUPPORTED_DEVICE_NOT_CAPABLE.ordinal) -> {
                                Plog.e("AR is not supported on this device.")
                                updateNativeFeatureStateChanged0(nativePtr, 6, 12)
                            }
                            (availability == ARHelper.ARCoreAvailability.UNKNOWN_ERROR.ordinal) -> {
                                Plog.e("An unknown error was encountered while checking AR State.")
                            }
                            (availability == ARHelper.ARCoreAvailability.UNKNOWN_CHECKING.ordinal) -> {
                                Plog.w("A check for AR state is already in progress.")
                            }
                            (availability == ARHelper.ARCoreAvailability.UNKNOWN_TIMED_OUT.ordinal) -> {
                                Plog.e("AR Status query is timed out.")
                            }
                        }
                    }
                    else -> {
                        Plog.e("AR is not supported on this device.")
                        updateNativeFeatureStateChanged0(nativePtr, 6, 12)
                    }
                }
            }
            else -> {
                // A missing AR library is reported with state 20, the same state used when ARCore
                // is not installed.
                updateNativeFeatureStateChanged0(nativePtr, 6, 20)
                Plog.e("AR Library is not installed.")
            }
        }
    }

    fun stop() {
        // Only a started coordinator can move the flag from true to false, so stop() before
        // start(), or a second stop(), just logs and returns.
        if (!started.compareAndSet(true, false)) {
            Plog.v("${FeatureAvailabilityCoordinator::class.java} is already stopped.")
            return
        }
        BluetoothStateChangeReceiver.getInstance().unregister(context, this)
        LocationProviderChangeReceiver.getInstance().unregister(context, this)
        // Both permission lists are unregistered unconditionally, including cases where only the
        // basic list was registered (before Q) or neither was (permission already held at start).
        permissionRegistry.unregisterListener(basicLocationPermissions, this)
        permissionRegistry.unregisterListener(backgroundLocationPermissions, this)
    }

    open fun isFeatureAvailable(feature: Int): Int {
        return isFeatureAvailable0(nativePtr, feature)
    }

    override fun onBluetoothStateChanged(state: Int) {
        Plog.v("onBluetoothStateChanged. Bluetooth state = $state")
        // Only STATE_OFF and STATE_ON send an update; intermediate states such as turning on or
        // turning off are ignored.
        when (state) {
            BluetoothAdapter.STATE_OFF -> onBleTurnedOff(2)
            BluetoothAdapter.STATE_ON -> {
                Plog.v("Ble turned ON. Advertise BLE state set to ON")
                updateNativeFeatureStateChanged0(nativePtr, 2, 3)
            }
        }
    }

    override fun onBluetoothCorrupted() {
        onBleTurnedOff(9)
    }

    override fun onBluetoothRestored() {
        onBleTurnedOff(3)
    }

    override fun onAvailableProvidersChanged(availableProviders: List<String>) {
        // Any non-empty provider list counts as enabled, whereas start() looks only at the GPS and
        // network providers.
        if (availableProviders.isNotEmpty()) {
            Plog.v("Location services is enabled. Available providers = ${availableProviders.joinToString()}")
            Plog.v("Location services was previously disabled and now enabled. Advertise disabled event!")
            updateNativeFeatureStateChanged0(
                nativePtr,
                1,
                3
            )
        } else {
            Plog.w("Location services is disabled")
            Plog.w("Location services was previously enabled and now disabled. Advertise disabled event!")
            updateNativeFeatureStateChanged0(
                nativePtr,
                1,
                2
            )
        }
    }

    /**
     * The state is recomputed from permissionManager rather than from the passed list. On Q and
     * later it gives 5 for always or 4 for while-in-use; before Q it is always 5.
     */
    override fun onPermissionGranted(grantedPermissions: List<String>) {
        if (isAndroidQOrLater()) {
            if (permissionManager.hasLocationPermissionAlways) {
                Plog.v("Location permission is granted always")
                onLocationPermissionGranted(
                    5
                )
            } else {
                Plog.v("Location permission is granted only while in use")
                onLocationPermissionGranted(
                    4
                )
            }
        } else {
            Plog.v("Location permissions are granted. Setting locationPermissionState to ON")
            onLocationPermissionGranted(
                5
            )
        }
    }

    override fun onLocationServiceStateChanged() {
    }

    /**
     * The base class calls this to attach a listener to the native object, and the returned
     * pointer is the wrapper later passed to removeListener0.
     */
    override fun registerNativeListener(ptr: CppSharedPtr, listener: Listener): CppSharedPtr {
        return addListener0(ptr, listener)
    }

    /**
     * The flag starts false, so the first start() proceeds and the first stop() before any start()
     * returns early.
     */
    private val started = AtomicBoolean(false)
    private val nativePtr: CppSharedPtr = nativeRef
    override external fun removeListener0(nativePointer: CppSharedPtr, listenerWrapper: CppSharedPtr)
}
