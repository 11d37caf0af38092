/*
 * Passes a map load failure and its exception to one listener through mapDidFailToLoad; listeners
 * that are not MapEventsListener are skipped.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

class MapLoadFailedDispatch(
    private val fragment: PTRMapFragment,
    private val error: Exception,
) : (PTRListener) -> Unit {

    override fun invoke(listener: PTRListener) {
        (listener as? MapEventsListener)?.mapDidFailToLoad(fragment, error)
    }
}
