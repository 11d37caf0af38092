/*
 * Three optional callbacks, each with an empty default: a new user location, a map level change
 * and a tracking mode change. Implementers override only what they need.
 */
package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.management.PTRListener
import com.brabevel.core.positioning.model.CalculatedLocation

/**
 * Told about the user's location and the map changes that depend on it.
 */
interface LocationUpdatesEventsListener : PTRListener {

    fun handleLocationUpdate(userLocation: CalculatedLocation) {}

    fun handleMapLevelChange() {}

    fun handleMapTrackingModeChange() {}
}
