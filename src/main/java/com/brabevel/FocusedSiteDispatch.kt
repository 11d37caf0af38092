package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

/**
 * Passes the focused site (or null) and its focused buildings to one listener; listeners that are not
 * MapEventsListener are skipped.
 */
class FocusedSiteDispatch(
    private val fragment: PTRMapFragment,
    private val site: Site?,
    private val buildings: List<Building>,
) : (PTRListener) -> Unit {

    override fun invoke(eventsListener: PTRListener) {
        (eventsListener as? MapEventsListener)?.mapDidDetectFocusedSite(fragment, site, buildings)
    }
}
