/*
 * Per-listener callback that captures a map fragment and its zoom value at construction. It
 * forwards both to mapDidZoom on MapEventsListener instances; other PTRListener types are ignored.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

/**
 * @suppress
 */

internal class MapZoomDispatch : (PTRListener) -> Unit {

    private val map: PTRMapFragment
    private val zoom: Double

    constructor(map: PTRMapFragment, zoom: Double) {
        this.map = map
        this.zoom = zoom
    }

    override fun invoke(listener: PTRListener) {
        if (listener is MapEventsListener) {
            listener.mapDidZoom(map, zoom)
        }
    }
}
