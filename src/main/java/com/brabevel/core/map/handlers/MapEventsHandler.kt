/*
 * Handles the map fragment's callbacks for a map widget, which it holds through a weak reference
 * so it can't keep a destroyed widget alive. Loading callbacks toggle the widget's loading state,
 * a load failure shows a retry-or-cancel dialog, POI taps go to the widget, and level and
 * tracking-mode changes are re-announced through the location worker. Most of the logic decides
 * which level to show when the focused site's buildings are detected. mapDidDetectVisibleSites
 * fills levelByBuilding with a starting level per building, and those levels are read back when a
 * level is picked.
 */
package com.brabevel.core.map.handlers

import android.os.Handler
import android.os.Looper
import com.brabevel.core.R
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.models.PTRMapViewBounds
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.map.models.events_listeners.LevelSelectorEventListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.helper_views.PTRDialog
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.orDefault
import java.lang.ref.WeakReference

/**
 * Represents the events handler of the map.
 *
 * @param mapWidgetFragment The map widget fragment
 * @constructor Creates an instance of the events handler
 */
class MapEventsHandler(mapWidgetFragment: PTRMapWidgetFragment) : MapEventsListener {

    /**
     * The map widget fragment
     */
    private val mapWidgetRef = WeakReference(mapWidgetFragment)

    /**
     * Stays true until the first successful level selection or until the retries run out. While
     * true, handleDetectedBuildings uses its initial-load branch instead of the runtime branch.
     */
    private var isInitialLoad: Boolean = true

    /**
     * Counts delayed retries during initial load and is never reset, so it only matters while
     * isInitialLoad is true.
     */
    private var retryCount = 0

    /**
     * Nothing happens immediately: the work waits for the widget's end-of-loading task handler and
     * then runs on the main thread, so level selection is only shown on a map that has finished
     * loading.
     */
    private fun handleLevelChange(fragment: PTRMapFragment, level: Level?) {
        fragment.mapWidget?.get()?.apply {
            mapDidEndLoadingTaskHandler.handle {
                val theLevel = level
                val theBinding = mapWidgetBinding
                executor.postToMainThread {
                    // Handle the received level.
                    if (fragment.trackingModeWorker?.isTrackingActive() == true) return@postToMainThread
                    theLevel?.let { shownLevel ->
                        advertise {
                            if (it is LevelSelectorEventListener) {
                                // The LevelViewModel's second argument is true only when the shown
                                // level equals the user's current location level. Listeners that
                                // aren't LevelSelectorEventListener get nothing.
                                it.onLevelSelected(
                                    theBinding.levelSelectorView,
                                    LevelViewModel(shownLevel, fragment.locationWorker?.currentLocation?.level == theLevel, true)
                                )
                            }
                        }
                    }.orDefault { fragment.setLevel(null, false) }
                    // The selector receives the level only when the widget config enables the
                    // building level selector; otherwise it receives null.
                    if (widgetConfig?.isBuildingLevelSelectorEnabled == true) {
                        theBinding.levelSelectorView.setLevelSelectorVisibility(theLevel)
                    } else {
                        theBinding.levelSelectorView.setLevelSelectorVisibility(null)
                    }
                }
            }
        }
    }

    private fun handleDetectedBuildings(fragment: PTRMapFragment, site: Site?, buildings: List<Building>) {
        if (isInitialLoad) {

            // Initial loading logic
            if (retryCount >= 5) {
                isInitialLoad = false
                return
            }
            // An empty list during initial load does nothing: no retry is scheduled and
            // isInitialLoad stays true.
            if (buildings.isNotEmpty()) {
                if (fragment.mapDataWorker?.selectedLevel == null) {
                    retryCount++
                    // Retry after half second
                    val handler = Handler(Looper.getMainLooper())
                    // The retry reuses the site and building list captured now, not a newer
                    // detection result.
                    handler.postDelayed({
                        handleDetectedBuildings(fragment, site, buildings)
                    }, 500)
                } else {
                    // Once a level is selected, it is shown and the site's buildings are loaded,
                    // and initial load ends.
                    handleLevelChange(fragment, fragment.mapDataWorker?.selectedLevel)
                    fragment.mapDataWorker?.loadSiteBuildings()
                    isInitialLoad = false
                }
            }
        } else {

            // Runtime handling
            if (buildings.isEmpty()) {
                // No buildings handling
                if (site == null) {
                    // With no site and no buildings, a null level is passed, which hides the level
                    // selector.
                    handleLevelChange(fragment, null)
                } else {
                    fragment.mapDataWorker?.apply {
                        // When a site is focused but no building is, the level and building are
                        // cleared while the site stays selected.
                        setSelectedLevel(null, true, false)
                        selectedBuilding = null
                        selectedSite = site
                    }
                }
            } else if (fragment.mapDataWorker?.selectedBuilding?.let { selectedBuilding ->
                    buildings.firstOrNull {
                        it == selectedBuilding
                    }?.also { shownBuilding ->
                        Pointr.pointr?.siteManager?.outdoorBuilding?.apply {
                            // This branch is taken whenever the selected building is among those
                            // detected. Only when it is the outdoor building and exactly two
                            // buildings are detected does the level change, to the other
                            // building's remembered level, or its defaultLevel if none is
                            // remembered.
                            if (shownBuilding.internalIdentifier == internalIdentifier && buildings.size == 2) {
                                buildings.first {
                                    it.internalIdentifier != internalIdentifier
                                }.let { otherBuilding ->
                                    handleLevelChange(
                                        fragment,
                                        fragment.mapDataWorker?.levelByBuilding?.get(otherBuilding)
                                            ?: otherBuilding.defaultLevel
                                    )
                                }
                            }
                        }
                    }
                } != null) {
                // Selected building is shown; when it is the outdoor building, switch to the other shown building
            } else if (buildings.size == 1) {
                // Only one building found
                handleLevelChange(
                    fragment,
                    fragment.mapDataWorker?.levelByBuilding?.get(buildings.first())
                        ?: buildings.first().defaultLevel
                )
            } else {
                // With several buildings and none of them selected, the current location's level
                // is used only if its building was detected. For example, with buildings [A, B]
                // and a location on level 2 of B, level 2 is shown; with a location in C, null is
                // passed.
                val rememberedLocation = fragment.locationWorker?.currentLocation
                handleLevelChange(fragment, buildings.firstOrNull {
                    it.hasSameInternalIdentifier(rememberedLocation?.building)
                }?.let {
                    rememberedLocation?.level
                })
            }
        }
    }

    override fun mapDidStartLoading(mapFragment: PTRMapFragment) {
        mapWidgetRef.get()?.apply {
            executor.postToMainThread {
                setLoading(true)
            }
        }
    }

    override fun mapDidEndLoading(mapFragment: PTRMapFragment) {
        mapWidgetRef.get()?.apply {
            executor.postToMainThread {
                setLoading(false)
            }
            // This runs outside the posted block, so pending operations may start before
            // setLoading(false) has run.
            startMapDidEndLoadingPendingOperations()
        }
    }

    override fun mapDidUpdateStyle(mapFragment: PTRMapFragment) {
        // The path is redrawn only when one exists, and only after the fragment reports it is
        // ready.
        mapFragment.currentPath?.apply {
            // Re-draw the current path after a style change
            mapFragment.fragmentReadyTaskHandler.handle {
                mapFragment.pathWorker?.drawPath(mapFragment.currentPath)
            }
        }
    }

    override fun mapDidFailToLoad(mapFragment: PTRMapFragment, failure: Exception) {
        mapWidgetRef.get()?.apply {
            executor.postToMainThread {
                // context!! throws if the widget is no longer attached when the posted block runs.
                PTRDialog(
                    context!!,
                    PTRDialog.PtrDialogModel(
                        R.drawable.no_connection,
                        failure.localizedMessage,
                        null,
                        getString(R.string.try_again),
                        getString(R.string.action_cancel)
                    )
                )
                    .setButtonClickListener({ ptrDialog, _ ->
                        ptrDialog.dismiss()
                        // Try again dismisses the dialog and restarts fragment setup through
                        // handleOnActivityCreated(null).
                        mapFragment.handleOnActivityCreated(null)
                    }, { ptrDialog, _ ->
                        setLoading(false)
                        // Cancel clears the loading state and finishes the hosting activity.
                        mapWidgetRef.get()?.activity?.finish()
                        ptrDialog.dismiss()
                    }).show()
            }
        }
    }

    override fun mapDidReceiveTapOnPoi(mapFragment: PTRMapFragment, poi: Poi) {
        mapWidgetRef.get()?.apply {
            executor.postToMainThread {
                // Only the POI id is forwarded to the widget.
                onPoiClicked(poi.id, false)
            }
        }
    }

    override fun mapDidReceiveTapOnMarker(marker: PTRMapViewMarker) {}

    override fun mapDidReceiveTap(mapFragment: PTRMapFragment, tappedLocation: CalculatedLocation) {}

    /**
     * The level and the zoom flag are ignored here; the location worker re-announces the change
     * itself.
     */
    override fun mapDidChangeLevel(mapFragment: PTRMapFragment, level: Level, shouldZoomToLevel: Boolean) {
        mapFragment.locationWorker?.advertiseLevelChange()
    }

    /**
     * Both tracking modes are ignored here; only the location worker is told that the mode
     * changed.
     */
    override fun mapDidChangeTrackingMode(mapFragment: PTRMapFragment, previousTrackingMode: MapTrackingMode, newTrackingMode: MapTrackingMode) {
        mapFragment.locationWorker?.advertiseTrackingModeChange()
    }

    override fun mapDidChangeRegion(mapFragment: PTRMapFragment, animated: Boolean) {}

    override fun mapDidReceiveFling(mapFragment: PTRMapFragment) {}

    override fun mapDidRotate(mapFragment: PTRMapFragment, rotationalDirection: Double) {}

    override fun mapDidScrollTo(mapFragment: PTRMapFragment, bounds: PTRMapViewBounds) {}

    override fun mapDidZoom(mapFragment: PTRMapFragment, zoomValue: Double) {}

    /**
     * Detection of the focused site goes entirely to handleDetectedBuildings, so the initial-load
     * and runtime rules apply to it.
     */
    override fun mapDidDetectFocusedSite(mapFragment: PTRMapFragment, site: Site?, buildings: List<Building>) =
        handleDetectedBuildings(mapFragment, site, buildings)

    override fun mapDidDetectVisibleSites(mapFragment: PTRMapFragment, site: List<Site>, buildings: List<Building>) {
        mapFragment.mapDataWorker?.apply {
            buildings.forEach { building ->
                building.levels.apply {
                    // Only missing entries are filled, so a level already remembered for a
                    // building is kept. Buildings without levels are skipped, which keeps first()
                    // from being called on an empty list.
                    if (isNotEmpty() && levelByBuilding[building] == null) {
                        levelByBuilding[building] = building.defaultLevel ?: first()
                    }
                }
            }
        }
    }
}
