/*
 * Per-listener callback carrying a validity flag fixed at construction. TrackingModeEventsListener
 * instances receive it through handleUserLocationDetected, and other PTRListener types are
 * skipped.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.TrackingModeEventsListener

internal class UserLocationDetectedDispatch : (PTRListener) -> Unit {

    private val isValidLocation: Boolean

    constructor(isValidLocation: Boolean) {
        this.isValidLocation = isValidLocation
    }

    override fun invoke(listener: PTRListener) {
        if (listener is TrackingModeEventsListener) {
            listener.handleUserLocationDetected(isValidLocation)
        }
    }
}
