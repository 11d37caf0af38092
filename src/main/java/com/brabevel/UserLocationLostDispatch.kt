/*
 * Stateless callback that calls handleUserLocationLost on each TrackingModeEventsListener and
 * skips every other PTRListener.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.TrackingModeEventsListener

internal object UserLocationLostDispatch : (PTRListener) -> Unit {

    override fun invoke(listener: PTRListener) {
        if (listener is TrackingModeEventsListener) {
            listener.handleUserLocationLost()
        }
    }
}
