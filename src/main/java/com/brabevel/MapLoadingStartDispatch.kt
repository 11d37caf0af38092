/*
 * Per-listener callback that tells each MapEventsListener, through mapDidStartLoading, that the
 * given map fragment began loading. Listeners of any other PTRListener type are left untouched.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

/**
 * @suppress
 */

internal class MapLoadingStartDispatch : (PTRListener) -> Unit {

    private val map: PTRMapFragment

    constructor(map: PTRMapFragment) {
        this.map = map
    }

    override fun invoke(listener: PTRListener) {
        if (listener is MapEventsListener) {
            listener.mapDidStartLoading(map)
        }
    }
}
