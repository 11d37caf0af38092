/*
 * Turns map events and tracking-button clicks into tracking-mode changes on a controller reached
 * through the map widget fragment. The fragment is held weakly, and every step looks it up again,
 * so each action does nothing once the fragment or its map fragment is gone. User gestures and
 * level changes drop to NO_TRACKING, and path finding switches to PATH_TRACKING. Location events
 * either reconfigure the available modes or disable tracking. A click cycles to the next mode and
 * repaints the button on the UI thread, or shows a dialog when no position exists yet.
 */
package com.brabevel.core.map.handlers

import com.brabevel.MapTrackingController
import com.brabevel.core.R
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.models.events_listeners.TrackingModeEventsListener
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.helper_views.PTRDialog
import com.brabevel.core.map.views.tracking_mode.PTRMapTrackingModeButton

import java.lang.ref.WeakReference

internal open class TrackingModeEventsHandler(
    mapWidgetFragment: PTRMapWidgetFragment
) : TrackingModeEventsListener {

    /**
     * Held weakly so the handler does not keep the fragment alive.
     */
    private val mapWidgetRef = WeakReference(mapWidgetFragment)

    /**
     * Looked up again on each access; null when the widget, its map fragment or the controller is
     * missing.
     */
    private val trackingModeWorker: MapTrackingController? get() = mapWidgetRef.get()?.mapFragment?.trackingModeWorker

    val isTracking: Boolean get() = trackingModeWorker?.isTrackingActive() ?: false

    /**
     * With no controller the getter reports NOT_AVAILABLE and the setter drops the value.
     */
    var currentTrackingMode: MapTrackingMode
        get() = trackingModeWorker?.getTrackingMode() ?: MapTrackingMode.NOT_AVAILABLE
        set(value) {
            trackingModeWorker?.setTrackingMode(value)
        }

    override fun handleLevelChange() {
        // This skips the set only when the mode is already NO_TRACKING; a NOT_AVAILABLE mode is
        // still set to NO_TRACKING.
        if (currentTrackingMode != MapTrackingMode.NO_TRACKING) {
            currentTrackingMode = MapTrackingMode.NO_TRACKING
        }
    }

    override fun handleMapScroll() {
        currentTrackingMode = MapTrackingMode.NO_TRACKING
    }

    override fun handlePoiHighlighted() {
        currentTrackingMode = MapTrackingMode.NO_TRACKING
    }

    override fun handleMapRotation() {
        currentTrackingMode = MapTrackingMode.NO_TRACKING
    }

    override fun handlePathFindingStarted() {
        currentTrackingMode = MapTrackingMode.PATH_TRACKING
    }

    override fun handlePathFindingStopped() {
        // Without a known location (or without a worker to configure), tracking is disabled
        mapWidgetRef.get()?.mapFragment?.locationWorker?.currentLocation?.let { location ->
            trackingModeWorker?.configureModes(location.isGeoValid)
        } ?: trackingModeWorker?.disableTracking()
    }

    /**
     * During an active path session, a detected location returns to path tracking rather than
     * reconfiguring modes from the validity flag.
     */
    override fun handleUserLocationDetected(isValidLocation: Boolean) {
        when (mapWidgetRef.get()?.mapFragment?.currentPathSession) {
            null -> trackingModeWorker?.configureModes(isValidLocation)
            else -> handlePathFindingStarted()
        }
    }

    override fun handleUserLocationLost() {
        trackingModeWorker?.disableTracking()
    }

    override fun onMapTrackingModeButtonStateChanged(button: PTRMapTrackingModeButton, previousState: MapTrackingMode, newState: MapTrackingMode) {
        super.onMapTrackingModeButtonStateChanged(button, previousState, newState)

        // The when must be exhaustive because it is used as a value, so any new MapTrackingMode
        // needs a branch here.
        button.state = when (newState) {
            MapTrackingMode.NOT_AVAILABLE -> { PTRMapTrackingModeButton.LOCATION_UNAVAILABLE }
            MapTrackingMode.NO_TRACKING -> { PTRMapTrackingModeButton.NO_TRACKING }
            MapTrackingMode.LOCATION_TRACKING -> { PTRMapTrackingModeButton.LOCATION_TRACKING }
            MapTrackingMode.LOCATION_TRACKING_WITH_ROTATION -> { PTRMapTrackingModeButton.LOCATION_TRACKING_WITH_ROTATION }
            MapTrackingMode.PATH_TRACKING -> { PTRMapTrackingModeButton.PATH_TRACKING }
        }
    }

    override fun onClick() {
        trackingModeWorker?.checkRequiredServices()
        // Only checks that a location object exists; its geo validity is not looked at here.
        val positionWasReady = mapWidgetRef.get()
            ?.mapFragment
            ?.locationWorker
            ?.currentLocation != null

        when (positionWasReady) {
            true -> {
                // Captured before the change so the button callback receives both the previous and
                // the new state.
                val currMode = currentTrackingMode
                // Returns without changing anything when there is no controller or no next mode.
                val newTrackingMode = trackingModeWorker?.getNextTrackingMode() ?: return
                currentTrackingMode = newTrackingMode

                mapWidgetRef.get()?.let { mapWidget ->
                    mapWidget.executor.runOnUiThread {
                        mapWidget.mapTrackingModeButton?.let {
                            // Reads the mode again when the UI task runs, so the button shows the
                            // controller's mode at that moment.
                            onMapTrackingModeButtonStateChanged(it, currMode, currentTrackingMode)
                        }
                    }
                }
            }
            else -> mapWidgetRef.get()?.mapFragment
                ?.let { mapFragment ->
                    val dialog = PTRDialog(
                        mapFragment.requireContext(),
                        PTRDialog.PtrDialogModel(
                            iconDrawableResId = R.drawable.ic_position_not_available,
                            bigTextString = mapFragment.getString(R.string.position_not_ready),
                            null,
                            buttonText = mapFragment.getString(R.string.ok)
                        )
                    )

                    // The dialog is built on the calling thread, but it is shown on the UI thread.
                    mapFragment.executor.runOnUiThread {
                        dialog.show()
                    }
                }
        }
    }
}
