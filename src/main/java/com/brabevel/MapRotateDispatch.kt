/*
 * Per-listener callback that captures a map fragment and its rotation value at construction. It
 * forwards both to mapDidRotate on MapEventsListener instances and ignores other PTRListener
 * types.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

internal class MapRotateDispatch : (PTRListener) -> Unit {

    private val map: PTRMapFragment
    private val rotation: Double

    constructor(map: PTRMapFragment, rotation: Double) {
        this.map = map
        this.rotation = rotation
    }

    override fun invoke(listener: PTRListener) {
        if (listener is MapEventsListener) {
            listener.mapDidRotate(map, rotation)
        }
    }
}
