/*
 * Keeps the map's tracking mode and the list of modes a user may cycle through, and forwards map
 * events to the widget fragment as dispatch objects. The fragment is held weakly, so each call
 * that needs it does nothing once it is gone. Callers change the enabled modes through
 * configureModes, advertisePathFindingStarted or disableTracking, then request a mode with
 * setTrackingMode. That method hands a TrackingModeApplier to the fragment's loading task handler
 * instead of assigning the field, which changes only through the companion setter.
 */
package com.brabevel

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.brabevel.core.R
import com.brabevel.core.management.Pointr
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.helper_views.PTRDialog
import com.brabevel.core.nativecore.wrappers.Plog
import java.lang.ref.WeakReference

internal class MapTrackingController(mapWidgetFragment: PTRMapWidgetFragment) {

    /**
     * Weak so the controller does not keep the fragment alive; every use goes through get() with a
     * null check.
     */
    private val fragmentRef = WeakReference(mapWidgetFragment)

    /**
     * Starts as NOT_AVAILABLE and is written only by the companion setter, so it holds the last
     * applied mode rather than the last requested one.
     */
    private var trackingMode: MapTrackingMode = MapTrackingMode.NOT_AVAILABLE
    /**
     * Every assignment in this class is a non-empty list, which the first() calls in
     * getNextTrackingMode rely on.
     */
    private var enabledModes = listOf(MapTrackingMode.NOT_AVAILABLE)

    // Set when a user location is detected while no path session is active
    private var noPathSession = false

    init {
        // If the fragment, map fragment or map view is missing here, no fling listener is ever
        // added.
        fragmentRef.get()?.mapFragment?.mapView?.getMapAsync {
            addFlingListener(it)
        }
    }
    private fun onMapFling() {
        // A fling while tracking is unavailable leaves the mode alone, so a gesture cannot turn
        // NOT_AVAILABLE into NO_TRACKING.
        if (trackingMode != MapTrackingMode.NOT_AVAILABLE) {
            setTrackingMode(MapTrackingMode.NO_TRACKING)
        }
    }

    private fun addFlingListener(map: MapboxMap) {
        map.addOnFlingListener {
            onMapFling()
        }
    }

    /**
     * True with a current location from the location worker, or after a user location was detected
     * with no path session even if the worker has no location.
     */
    private fun isLocationAvailable(): Boolean =
        fragmentRef.get()?.mapFragment?.locationWorker?.currentLocation != null || noPathSession

    fun advertiseLevelChange() = fragmentRef.get()?.advertise(LevelChangeDispatch)
    fun advertiseMapScroll() = fragmentRef.get()?.advertise(MapScrollDispatch)
    fun advertisePoiHighlighted() = fragmentRef.get()?.advertise(PoiHighlightedDispatch)

    fun advertisePathFindingStarted() {
        // During path finding only free browsing and path tracking can be cycled.
        enabledModes = listOf(MapTrackingMode.NO_TRACKING, MapTrackingMode.PATH_TRACKING)
        fragmentRef.get()?.advertise(PathFindingStartedDispatch)
    }

    fun advertisePathFindingStopped() = fragmentRef.get()?.advertise(PathFindingStoppedDispatch)

    fun getTrackingMode(): MapTrackingMode = trackingMode
    fun setTrackingMode(mode: MapTrackingMode) {
        // The lock covers the comparisons and the hand-off; the field itself is not assigned here.
        synchronized(this) {
            if (mode == trackingMode) return

            // Without a location every request resolves to NOT_AVAILABLE: from NOT_AVAILABLE, a
            // LOCATION_TRACKING request with no location resolves to NOT_AVAILABLE and stops at
            // the next check.
            val nextMode = if (!isLocationAvailable()) MapTrackingMode.NOT_AVAILABLE else mode

            if (nextMode == trackingMode) {
                Plog.v("Updated map tracking mode is equal to old one.")
                return
            }

            // With no fragment the request is dropped and the mode stays as it was.
            fragmentRef.get()?.let { fragment ->
                fragment.mapDidEndLoadingTaskHandler.handle(
                    TrackingModeApplier(fragment, this, nextMode)
                )
            }
        }
    }
    fun isTrackingActive() =
        trackingMode != MapTrackingMode.NO_TRACKING && trackingMode != MapTrackingMode.NOT_AVAILABLE

    /**
     * Wraps at the end of the list: with the three location modes enabled and
     * LOCATION_TRACKING_WITH_ROTATION current, index 2 gives (2 + 1) % 3 = 0, which is
     * NO_TRACKING.
     */
    fun getNextTrackingMode(): MapTrackingMode {
        val index = enabledModes.indexOf(trackingMode)
        // A current mode outside the list, such as NOT_AVAILABLE after the location modes are
        // enabled, restarts the cycle at the first enabled mode.
        if (index == -1) {
            Plog.v(
                "Current mode[$trackingMode] is not available in enabled modes. Enabled modes = ${
                    enabledModes.joinToString()
                }" +
                    "Returning first available node ${enabledModes.first()}"
            )
            return enabledModes.first()
        }

        return enabledModes[(index + 1) % enabledModes.size]
    }

    /**
     * The three location modes are enabled whatever the argument; it only decides whether a new
     * mode is requested.
     */
    fun configureModes(isValidLocation: Boolean) {
        enabledModes = listOf(
            MapTrackingMode.NO_TRACKING,
            MapTrackingMode.LOCATION_TRACKING,
            MapTrackingMode.LOCATION_TRACKING_WITH_ROTATION
        )

        // A new mode is picked only when tracking is off or unavailable and the location is valid.
        if (trackingMode == MapTrackingMode.NO_TRACKING
            || trackingMode == MapTrackingMode.NOT_AVAILABLE
        ) {
            if (isValidLocation) {
                val currentLevel =
                    fragmentRef.get()?.mapFragment?.locationWorker?.currentLocation?.level
                val userSite = currentLevel?.building?.site
                val targetSite = fragmentRef.get()?.site
                val previousLocation =
                    fragmentRef.get()?.mapFragment?.locationWorker?.previousLocation
                val userValid = previousLocation?.isGeoValid == true && !previousLocation.isValid
                // A user on another site than the fragment's gives NO_TRACKING; a fragment with no
                // site starts tracking only when userValid holds.
                val shouldStartTracking =
                    (userSite != null && userSite == targetSite) || (targetSite == null && userValid)

                val mode = if (shouldStartTracking) {
                    MapTrackingMode.LOCATION_TRACKING
                } else {
                    MapTrackingMode.NO_TRACKING
                }

                setTrackingMode(mode)
            }
        }
    }

    /**
     * The requested NOT_AVAILABLE survives the availability check with or without a location, so
     * tracking becomes unavailable once applied.
     */
    fun disableTracking() {
        enabledModes = listOf(MapTrackingMode.NOT_AVAILABLE)
        setTrackingMode(MapTrackingMode.NOT_AVAILABLE)
    }

    /**
     * With no permission manager every flag is false and no dialog is shown.
     */
    fun checkRequiredServices() {
        val permissionManager = Pointr.getPointr()?.permissionManager
        val hasLocationService = permissionManager?.isLocationServicesEnabled ?: false
        val hasBluetoothService = permissionManager?.isBluetoothServicesEnabled ?: false

        val requestLocation = permissionManager?.shouldRequestLocationService ?: false
        val requestBluetooth = permissionManager?.shouldRequestBluetoothService ?: false

        if (trackingMode == MapTrackingMode.NOT_AVAILABLE) {

            // The dialog needs a service that is off and should be requested, yet its text names
            // every disabled service.
            if (requestLocation && !hasLocationService || requestBluetooth && !hasBluetoothService) {
                val fragment = fragmentRef.get() ?: return

                var missingServices = ""
                if (!hasLocationService) {
                    missingServices += "${fragment.getString(R.string.ptr_error_title_no_location_services)}\n"
                }
                if (!hasBluetoothService) {
                    missingServices += "${fragment.getString(R.string.ptr_error_title_no_bluetooth)}"
                }

                val dialog = PTRDialog(
                    fragment.requireContext(),
                    PTRDialog.PtrDialogModel(
                        R.drawable.ic_position_not_available,
                        fragment.getString(R.string.necessary_services_disabled),
                        missingServices,
                        fragment.getString(R.string.activate_necessary_services),
                        fragment.getString(R.string.ok)
                    )
                )
                // The dialog is built on the calling thread but shown through the fragment's
                // executor on the UI thread.
                fragment.executor.runOnUiThread {
                    dialog.setButtonClickListener({ hostingDialog, buttonId ->
                        hostingDialog.dismiss()
                        // One tap requests at most one service, Bluetooth first, so a missing
                        // location service needs another pass through this method.
                        if (!hasBluetoothService && requestBluetooth) {
                            permissionManager?.requestBluetoothService()
                        } else if (!hasLocationService && requestLocation) {
                            permissionManager?.requestLocationService(
                                fragment.requireActivity()
                            )
                        }
                    }).show()
                }
            }
        }
    }

    fun advertiseUserLocationDetected(isValidLocation: Boolean) {
        // This flag makes isLocationAvailable true without a current location until
        // resetPathSession clears it.
        if (fragmentRef.get()?.mapFragment?.currentPathSession == null) {
            noPathSession = true
        }
        fragmentRef.get()?.advertise(UserLocationDetectedDispatch(isValidLocation))
    }

    fun resetPathSession() {
        noPathSession = false
        fragmentRef.get()?.advertise(UserLocationLostDispatch)
    }

    /**
     * Give static access to the private mode and availability state, taking the controller as an
     * argument.
     */
    companion object {
        /**
         * Whether the controller has a location to track.
         */
        fun checkLocationAvailable(controller: MapTrackingController): Boolean = controller.isLocationAvailable()

        fun getTrackingMode(controller: MapTrackingController): MapTrackingMode = controller.trackingMode

        /**
         * Stores the mode that [TrackingModeApplier] applied, without queueing another change.
         */
        fun setTrackingMode(controller: MapTrackingController, mode: MapTrackingMode) {
            controller.trackingMode = mode
        }
    }
}
