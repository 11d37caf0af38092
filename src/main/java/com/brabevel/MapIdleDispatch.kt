/*
 * A function object for a loop over listeners: it is called once per registered PTRListener and
 * passes the camera-idle event, with the map fragment, only to those implementing
 * MapEventsListener.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

/**
 * Tells each MapEventsListener that the map's camera came to rest; other listeners are skipped.
 */
internal class MapIdleDispatch(private val map: PTRMapFragment) : (PTRListener) -> Unit {

    override fun invoke(listener: PTRListener) {
        (listener as? MapEventsListener)?.mapDidBecomeIdle(map)
    }
}
