package com.brabevel

import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.views.PTRMapWidgetFragment

/**
 * Deferred task that applies one tracking mode to a map widget. Invoking it only posts the work to
 * the main thread, so the mode changes later, not during the call.
 */
internal class TrackingModeApplier : () -> Unit {

    private val widget: PTRMapWidgetFragment
    private val controller: MapTrackingController
    private val mode: MapTrackingMode

    constructor(
        widget: PTRMapWidgetFragment,
        controller: MapTrackingController,
        mode: MapTrackingMode
    ) {
        this.widget = widget
        this.controller = controller
        this.mode = mode
    }

    fun postUpdate() {
        // Listener notifications and the mode change always run on the main thread, whatever
        // thread invoke() is called from.
        widget.executor.postToMainThread {
            applyTrackingMode(controller, mode, widget)
        }
    }

    override fun invoke() {
        postUpdate()
    }

    companion object {
        /**
         * Applies the tracking mode and does the notifications
         *
         * @param controller the controller holding the current tracking mode
         * @param mode       the tracking mode to apply
         * @param fragment   the map widget whose listeners are notified
         */
        private fun applyTrackingMode(
            controller: MapTrackingController,
            mode: MapTrackingMode,
            fragment: PTRMapWidgetFragment
        ) {
            var trackingMode = mode
            // Without an available location the requested mode is replaced by NOT_AVAILABLE, so a
            // caller cannot switch tracking on.
            if (!MapTrackingController.checkLocationAvailable(controller)) {
                trackingMode = MapTrackingMode.NOT_AVAILABLE
            }

            // Listeners receive the old mode read from the controller, so these notifications must
            // stay ahead of setTrackingMode.
            if (MapTrackingController.getTrackingMode(controller) !== trackingMode) {
                // notify mode changed to map events worker
                fragment.mapFragment?.mapEventsWorker?.notifyTrackingModeChanged(
                    MapTrackingController.getTrackingMode(controller),
                    trackingMode
                )
                // notify button about the mode change
                val button = fragment.mapTrackingModeButton
                val handler = fragment.trackingModeEventsHandler
                // The button and the handler may each be null, and the button notification is
                // skipped unless both are set.
                if (button != null && handler != null) {
                    handler.onMapTrackingModeButtonStateChanged(
                        button,
                        MapTrackingController.getTrackingMode(controller),
                        trackingMode
                    )
                }
                // change tracking mode
                MapTrackingController.setTrackingMode(controller, trackingMode)
            }
        }
    }
}
