/*
 * Per-listener callback that holds a map fragment and the view bounds it scrolled to, both fixed
 * at construction. It passes them to mapDidScrollTo on each MapEventsListener; other PTRListener
 * types get nothing.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.PTRMapViewBounds
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

internal class MapScrollToDispatch : (PTRListener) -> Unit {

    private val map: PTRMapFragment
    private val bounds: PTRMapViewBounds

    constructor(map: PTRMapFragment, bounds: PTRMapViewBounds) {
        this.map = map
        this.bounds = bounds
    }

    override fun invoke(listener: PTRListener) {
        if (listener is MapEventsListener) {
            listener.mapDidScrollTo(map, bounds)
        }
    }
}
