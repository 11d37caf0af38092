package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

/**
 * Passes the visible sites and buildings to one listener; listeners that are not
 * MapEventsListener are skipped.
 */
class VisibleSitesDispatch(
    private val fragment: PTRMapFragment,
    private val visibleSites: List<Site>,
    private val visibleBuildings: List<Building>,
) : (PTRListener) -> Unit {

    override fun invoke(eventsListener: PTRListener) {
        (eventsListener as? MapEventsListener)?.mapDidDetectVisibleSites(fragment, visibleSites, visibleBuildings)
    }
}
