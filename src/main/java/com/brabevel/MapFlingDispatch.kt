/*
 * Per-listener callback carrying the map fragment. MapEventsListener instances receive
 * mapDidReceiveFling with it, while other PTRListener types are skipped without error.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

internal class MapFlingDispatch : (PTRListener) -> Unit {

    private val map: PTRMapFragment

    constructor(map: PTRMapFragment) {
        this.map = map
    }

    override fun invoke(listener: PTRListener) {
        if (listener is MapEventsListener) {
            listener.mapDidReceiveFling(map)
        }
    }
}
