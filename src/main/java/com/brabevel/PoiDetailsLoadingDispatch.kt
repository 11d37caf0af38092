/*
 * Turns off the loading state of the widget's POI details view, but only when the given listener
 * is a PoiDetailEventsListener; other listeners are ignored.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.PoiDetailEventsListener
import com.brabevel.core.map.views.PTRMapWidgetFragment

class PoiDetailsLoadingDispatch(val widget: PTRMapWidgetFragment) :
    (PTRListener) -> Unit {
    override fun invoke(eventsListener: PTRListener) {
        (eventsListener as? PoiDetailEventsListener)?.apply {
            setLoading(widget.mapWidgetBinding.poiDetailsView, false)
        }
    }
}
