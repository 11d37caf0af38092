/*
 * Stores the last two locations from PositionManager and forwards each one, plus level and
 * tracking-mode actions, to the fragment through a weak reference, so nothing is forwarded once
 * the fragment is collected.
 */
package com.brabevel

import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.PositioningTypes
import java.lang.ref.WeakReference

/**
 * Avoid using the fragment in the [PositionManager] to avoid holding on to it longer than needed.
 */
class WeakPositionListener(
    fragment: PTRMapWidgetFragment
) : PositionManager.Listener {

    private val fragmentRef: WeakReference<PTRMapWidgetFragment> = WeakReference(fragment)

    var previousLocation: CalculatedLocation? = null
        private set
    var currentLocation: CalculatedLocation? = null
        private set

    override fun onPositionManagerCalculatedLocation(location: CalculatedLocation) {
        // Shifting before assigning keeps previousLocation one update behind, so it is still null
        // after the first update.
        previousLocation = currentLocation
        currentLocation = location

        // If the fragment has been collected, the location is still stored but nothing is
        // advertised.
        fragmentRef.get()?.advertise(LocationUpdateDispatcher(location))
    }

    /**
     * All other position events are ignored.
     */
    override fun onPositionManagerPositioningServiceStateChangedTo(state: PositioningTypes.PositioningServiceState?) {}
    override fun onPositionManagerPositionIsLost() {}
    override fun onPositionManagerDetectedPositionLevelChange(level: Level) {}
    override fun onPositionManagerPositionIsFading() {}

    /**
     * Yields null without advertising when the fragment is gone.
     */
    fun advertiseLevelChange() =
        fragmentRef.get()?.advertise(MapLevelChangeAction)

    fun advertiseTrackingModeChange() =
        fragmentRef.get()?.advertise(MapTrackingModeChangeAction)
}
