/*
 * Passes one calculated location to each listener it is invoked with; the safe cast skips any
 * listener that isn't a LocationUpdatesEventsListener.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.LocationUpdatesEventsListener
import com.brabevel.core.positioning.model.CalculatedLocation

internal class LocationUpdateDispatcher(private val location: CalculatedLocation) : (PTRListener) -> Unit {
  override fun invoke(listener: PTRListener) {
    (listener as? LocationUpdatesEventsListener)?.handleLocationUpdate(location)
  }
}
