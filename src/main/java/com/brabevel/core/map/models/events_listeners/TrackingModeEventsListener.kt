/*
 * Combines map event callbacks with the tracking button's listener, so one object can receive
 * both. Empty defaults let implementers override only the events they act on.
 */
package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.views.tracking_mode.PTRMapTrackingModeButton

/**
 * Told about the map events that change the tracking mode, and, as a button listener, about taps
 * on the tracking mode button. All methods default to no-ops.
 */
interface TrackingModeEventsListener : PTRListener, PTRMapTrackingModeButton.Listener {

    /** The user picked another level. */
    fun handleLevelChange() {}

    /** The user moved the map. */
    fun handleMapScroll() {}

    /** The user rotated the map. */
    fun handleMapRotation() {}

    /** A POI was highlighted. */
    fun handlePoiHighlighted() {}

    /**
     * Counterpart of handlePathFindingStopped.
     */
    fun handlePathFindingStarted() {}

    fun handlePathFindingStopped() {}

    /**
     * @param isValidLocation whether the detected location is geo-valid
     */
    fun handleUserLocationDetected(isValidLocation: Boolean) {}

    /**
     * Counterpart of handleUserLocationDetected, with no validity flag.
     */
    fun handleUserLocationLost() {}
}
