/*
 * Tells one listener through mapDidEndLoading that the map finished loading; any listener that is
 * not a MapEventsListener is ignored.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

class MapLoadedDispatch(
    private val fragment: PTRMapFragment,
) : (PTRListener) -> Unit {

    override fun invoke(listener: PTRListener) {
        (listener as? MapEventsListener)?.mapDidEndLoading(fragment)
    }
}
