/*
 * Passed as a listener action, it calls handleMapLevelChange on LocationUpdatesEventsListener
 * instances and skips all other listeners.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.LocationUpdatesEventsListener

internal object MapLevelChangeAction : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        (listener as? LocationUpdatesEventsListener)?.handleMapLevelChange()
    }
}
