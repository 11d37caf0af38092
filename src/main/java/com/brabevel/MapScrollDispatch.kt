/*
 * Stateless callback that calls handleMapScroll on TrackingModeEventsListener instances and
 * ignores every other kind of PTRListener.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.TrackingModeEventsListener

internal object MapScrollDispatch : (PTRListener) -> Unit {

    override fun invoke(listener: PTRListener) {
        if (listener is TrackingModeEventsListener) {
            listener.handleMapScroll()
        }
    }
}
