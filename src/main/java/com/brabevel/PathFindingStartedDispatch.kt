/*
 * Stateless callback that calls handlePathFindingStarted on each TrackingModeEventsListener and
 * does nothing for any other PTRListener.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.TrackingModeEventsListener

internal object PathFindingStartedDispatch : (PTRListener) -> Unit {

    override fun invoke(listener: PTRListener) {
        if (listener is TrackingModeEventsListener) {
            listener.handlePathFindingStarted()
        }
    }
}
