/*
 * Reports a map region change, and whether it was animated, to one listener through
 * mapDidChangeRegion; listeners that are not MapEventsListener are skipped.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

class RegionChangeDispatch(
    private val fragment: PTRMapFragment,
    private val animated: Boolean,
) : (PTRListener) -> Unit {

    override fun invoke(eventsListener: PTRListener) {
        (eventsListener as? MapEventsListener)?.mapDidChangeRegion(fragment, animated)
    }
}
