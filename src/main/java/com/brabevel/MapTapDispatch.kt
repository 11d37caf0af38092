/*
 * Per-listener callback that captures the map fragment and the calculated location of a tap. It
 * reports them through mapDidReceiveTap to MapEventsListener instances and skips any other
 * PTRListener, so it can be run over a mixed list.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.positioning.model.CalculatedLocation

internal class MapTapDispatch : (PTRListener) -> Unit {

    private val map: PTRMapFragment
    private val location: CalculatedLocation

    constructor(map: PTRMapFragment, location: CalculatedLocation) {
        this.map = map
        this.location = location
    }

    override fun invoke(listener: PTRListener) {
        if (listener is MapEventsListener) {
            listener.mapDidReceiveTap(map, location)
        }
    }
}
