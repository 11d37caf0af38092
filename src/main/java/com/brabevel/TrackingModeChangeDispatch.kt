package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

/**
 * Passes a tracking-mode change, with both the old and new modes, to one listener through
 * mapDidChangeTrackingMode; listeners that are not MapEventsListener are skipped.
 */
class TrackingModeChangeDispatch(
    private val fragment: PTRMapFragment,
    private val oldMode: MapTrackingMode,
    private val newMode: MapTrackingMode,
) : (PTRListener) -> Unit {

    override fun invoke(eventsListener: PTRListener) {
        (eventsListener as? MapEventsListener)?.mapDidChangeTrackingMode(fragment, oldMode, newMode)
    }
}
