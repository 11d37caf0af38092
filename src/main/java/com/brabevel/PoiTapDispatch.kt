/*
 * Per-listener callback that captures the map fragment and the tapped point of interest at
 * construction. It hands both to mapDidReceiveTapOnPoi on MapEventsListener instances; other
 * PTRListener types are ignored.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.poi.models.Poi

internal class PoiTapDispatch : (PTRListener) -> Unit {

    private val map: PTRMapFragment
    private val poi: Poi

    constructor(map: PTRMapFragment, poi: Poi) {
        this.map = map
        this.poi = poi
    }

    override fun invoke(listener: PTRListener) {
        if (listener is MapEventsListener) {
            listener.mapDidReceiveTapOnPoi(map, poi)
        }
    }
}
