/*
 * Decides, from each positioning update, when the map widget's displayed level and level selector
 * should follow the user. handleLocationUpdate compares the new location with the location
 * worker's previous one, stores the results in four nullable flags and posts main-thread work that
 * picks one tracking action and calls scheduleLevelUpdate. That work clears gainedFix and
 * lostGeoFix, while scheduleLevelUpdate clears levelChanged and lostValidFix. The fragment is held
 * weakly, so each step that needs it is skipped once it has been collected.
 */
package com.brabevel.core.map.handlers

import com.brabevel.core.map.models.events_listeners.LocationUpdatesEventsListener
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.positioning.model.CalculatedLocation
import java.lang.ref.WeakReference

class LocationUpdatesEventsHandler(mapWidgetFragment: PTRMapWidgetFragment) : LocationUpdatesEventsListener {

    private val fragmentRef = WeakReference<PTRMapWidgetFragment>(mapWidgetFragment)

    override fun handleMapLevelChange() {
        // Only queries the current location; a level change triggers no further handling here
        getCurrentLocation()
    }

    /**
     * A tracking mode change forces a level update for the current location whatever the fix flags
     * say; nothing happens when no current location is known.
     */
    override fun handleMapTrackingModeChange() {
        val location = getCurrentLocation()
        location?.let {
            scheduleLevelUpdate(it, force = true)
        }
    }

    /**
     * Each flag is null until an update computes it and is only computed while null, so a value
     * not yet consumed by posted work survives later updates instead of being overwritten.
     */
    var levelChanged: Boolean? = null
    var lostValidFix: Boolean? = null
    var gainedFix: Boolean? = null
    var lostGeoFix: Boolean? = null

    override fun handleLocationUpdate(userLocation: CalculatedLocation) {
        val mapWidget = fragmentRef.get()
        // The first location with a level focuses the widget on it, once, unless a POI or path has
        // taken the focus.
        val firstLevel = userLocation.level
        if (mapWidget != null && firstLevel != null && PTRMapWidgetFragment.shouldFocusToLocation) {
            PTRMapWidgetFragment.shouldFocusToLocation = false
            mapWidget.executor.postToMainThread { mapWidget.loadAndSet(firstLevel) }
        }
        val previousLocation = mapWidget?.mapFragment?.locationWorker?.previousLocation
        if (levelChanged == null) {
            // True only when both levels are known and differ: level 1 then level 2 gives true,
            // while a missing previous level gives false.
            levelChanged = previousLocation?.level != null && userLocation.level != null && previousLocation.level != userLocation.level
        }

        if (gainedFix == null) {
            // With no previous location both fallbacks count in favour, so the first valid
            // location counts as a gained valid fix; a valid fix following a location without a
            // geo fix does not count here.
            val gainedValidFix = userLocation.isValid && !(previousLocation?.isValid ?: false) && (previousLocation?.isGeoValid ?: true)
            val gainedGeoFix = userLocation.isGeoValid && !(previousLocation?.isGeoValid ?: false) // Gained geo fix
            gainedFix = gainedValidFix || gainedGeoFix
        }

        if (lostGeoFix == null) {
            lostGeoFix = !userLocation.isGeoValid && (previousLocation?.isGeoValid ?: false) // Lost geo fix
        }

        if (lostValidFix == null) {
            // Set when the location stays geo valid but stops being valid after a valid previous
            // one; it makes scheduleLevelUpdate refresh the level selector.
            lostValidFix = !userLocation.isValid && userLocation.isGeoValid && (previousLocation?.isValid ?: false)
        }
        val readyFragment = fragmentRef.get()
        val taskHandler = readyFragment?.mapFragment?.fragmentReadyTaskHandler
        if (readyFragment != null && taskHandler != null) {
            taskHandler.handle {
                readyFragment.executor.postToMainThread {
                    // Returning here skips the resets below, so all four flags keep their values
                    // into the next update.
                    if (readyFragment.mapFragment?.trackingModeWorker == null) {
                        return@postToMainThread
                    }
                    // A gained fix takes precedence over a lost geo fix when both are set.
                    if (gainedFix == true) {
                        // Gained a fix: update the tracking state
                        readyFragment.mapFragment?.trackingModeWorker?.advertiseUserLocationDetected(userLocation.isGeoValid)
                        // The flag values are passed as arguments, so clearing them on the next
                        // line does not change what the scheduled update sees.
                        scheduleLevelUpdate(userLocation, gainedFix, lostGeoFix)
                        gainedFix = false
                    } else if (lostGeoFix == true) {
                        // Lost geo fix: reset path session
                        readyFragment.mapFragment?.trackingModeWorker?.resetPathSession()
                        scheduleLevelUpdate(userLocation, gainedFix, lostGeoFix)
                        lostGeoFix = false
                    } else {
                        // Regular level change
                        scheduleLevelUpdate(userLocation, gainedFix, lostGeoFix)
                    }
                    // Together with the resets above, both flags end up null after every handled
                    // update, ready to be recomputed.
                    if (gainedFix == false) {
                        gainedFix = null
                    }
                    if (lostGeoFix == false) {
                        lostGeoFix = null
                    }
                }
            }
        }
    }

    private fun getCurrentLocation(): CalculatedLocation? {
        return fragmentRef.get()?.mapFragment?.locationWorker?.currentLocation
    }

    private fun isTracking(): Boolean {
        return fragmentRef.get()?.mapFragment?.trackingModeWorker?.isTrackingActive() == true
    }

    /**
     * Runs its work through the fragment's mapDidEndLoadingTaskHandler and then on the main
     * thread; levelChanged and lostValidFix are read at that point, not when the update is
     * scheduled.
     */
    private fun scheduleLevelUpdate(
        location: CalculatedLocation,
        hasGainedFix: Boolean? = null,
        hasLostGeoFix: Boolean? = null,
        force: Boolean = false
    ) {

        val fragment = fragmentRef.get() ?: return
        fragment.mapDidEndLoadingTaskHandler.handle {
            fragment.executor.postToMainThread {
                // For example, a change from level 1 to level 2 while tracking calls setLevel(2)
                // with shouldZoomLevel false, because levelChanged is true.
                val shouldUpdateLevel = hasGainedFix == true || levelChanged == true || force
                val shouldRefreshLevelSelector = hasLostGeoFix == true || lostValidFix == true
                if (shouldUpdateLevel) {
                    // Update level view
                    val newLevel = location.level
                    newLevel?.let {
                        // Set level view model
                        if (isTracking()) {
                            // Move to the new level; animate only when the level did not change
                            fragment.mapFragment?.setLevel(newLevel, shouldZoomLevel = levelChanged == false)
                            fragment.mapFragment?.mapEventsWorker?.notifyLevelChanged(newLevel, animated = levelChanged == false)
                        } else {
                            // If tracking is OFF
                            val prevSelectedLevel = fragment.mapWidgetBinding.levelSelectorView.selectedLevelModel?.level
                            // With tracking off, the previously selected level is set again before
                            // the new one, its second argument telling whether it equals the new
                            // level.
                            prevSelectedLevel?.let {
                                fragment.mapWidgetBinding.levelSelectorView.setSelectedLevelModel(LevelViewModel(prevSelectedLevel, prevSelectedLevel == newLevel, true), true)
                            }
                        }
                        fragment.mapWidgetBinding.levelSelectorView.setSelectedLevelModel(
                            LevelViewModel(newLevel, true, isTracking()),
                            shouldUpdateUiPosition = isTracking()
                        )
                    }
                } else if (shouldRefreshLevelSelector) {
                    val newLevel = fragment.mapWidgetBinding.levelSelectorView.selectedLevelModel?.level
                    newLevel?.let {
                        fragment.mapWidgetBinding.levelSelectorView.setSelectedLevelModel(LevelViewModel(newLevel, false, false))
                    }
                    fragment.mapFragment?.setLevel(fragment.mapFragment?.mapDataWorker?.selectedLevel, shouldZoomLevel = false)
                }
                // Cleared whichever branch ran, including neither, so the next location update
                // recomputes them.
                lostValidFix = null
                levelChanged = null
            }
        }
    }
}
