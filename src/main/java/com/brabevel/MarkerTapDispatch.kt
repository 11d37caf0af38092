/*
 * Per-listener callback holding the tapped map marker. MapEventsListener instances get
 * mapDidReceiveTapOnMarker with it, with no map fragment passed, and other PTRListener types are
 * ignored.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.map.models.events_listeners.MapEventsListener

internal class MarkerTapDispatch : (PTRListener) -> Unit {

    private val marker: PTRMapViewMarker

    constructor(marker: PTRMapViewMarker) {
        this.marker = marker
    }

    override fun invoke(listener: PTRListener) {
        if (listener is MapEventsListener) {
            listener.mapDidReceiveTapOnMarker(marker)
        }
    }
}
