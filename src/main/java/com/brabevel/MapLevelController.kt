/*
 * Tracks the selected site, building and level for a map widget fragment, and keeps the map's
 * style filters, camera and level selector in step with that level. setSelectedLevel and listener
 * changes are queued on taskQueue, while camera and view work is posted to the main thread.
 * Choosing a level can also set the building and site, and their setters pass actions to the
 * fragment's pending-task handler and start loading data for the site. The controller registers
 * itself with the data manager while a site has no POI content, and removes itself once processing
 * succeeds. The fragment and map view are held weakly, so most steps do nothing once they are
 * gone.
 */
package com.brabevel

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.HeatmapLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.brabevel.core.management.DataManager
import com.brabevel.core.management.PoiManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.DataType
import com.brabevel.core.management.models.ErrorMessage
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.helpers.PendingTasksHandler
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.positioning.model.CalculatedLocation
import java.lang.ref.WeakReference

internal class MapLevelController(fragment: PTRMapWidgetFragment?) : DataManager.Listener {

    /**
     * Runs applySelectedLevel and all changes to the listener set; clear() quits its thread.
     */
    private val taskQueue = BackgroundExecutor(MapLevelController::class.java.toString())
    /**
     * Callbacks that loadSiteBuildings gives the selected level; because this is a set, adding the
     * same lambda instance twice keeps one entry.
     */
    private val listeners: HashSet<(Level) -> Unit> = hashSetOf()
    /**
     * Group 1 captures the value compared with lvl, up to the first closing bracket; for example,
     * in ["==", ["get", "lvl"], 2.0] it captures 2.0, which buildBuildingFilter replaces with the
     * selected level's index.
     */
    private val levelFilterRegex = Regex(" ?\\[\"==\", \\[\"get\", \"lvl\"], (.*?)]")
    /**
     * Matches a match expression on bid; the whole match, including an optional leading space, is
     * what gets replaced.
     */
    private val bidMatchRegex = Regex(" ?(\\[\"match\", \\[\"get\", \"bid\"], \\[.*?],.*?])")
    /**
     * Fallback that matches the same any-of-bid-equalities shape that buildBuildingFilter writes,
     * so an already rewritten filter can be rewritten again.
     */
    private val anyBidRegex = Regex(" ?(\\[\"any\", \\[\"==\", \\[\"get\", \"bid\"], .*?]])")

    val fragmentRef = WeakReference(fragment)
    /**
     * Captured once at construction; if the fragment had no map view then, requestBuildingFilters
     * does nothing.
     */
    private val mapViewRef = WeakReference(fragment?.mapFragment?.mapView)
    /**
     * Keeps the last non-null site even after selectedSite goes back to null, so getPoiDetails can
     * still look up POIs.
     */
    private var lastSite: Site? = null

    var selectedSite: Site? = null
        set(value) {
            val oldValue = field
            if (oldValue != value) {
                field = value
                if (value != null) {
                    lastSite = value
                    // This is sent at once on every change to a different non-null site, whether
                    // or not its content is loaded.
                    fragmentRef.get()?.let { scheduler?.handle(SiteLoadedAction(it, value)) }
                    // The controller listens only while POI content is missing, so that
                    // onDataManagerEndProcessingDataForSite can send SiteLoadedAction again once
                    // loading succeeds.
                    if (poiManager?.hasContentForSite(value) == false) {
                        dataManager?.addListener(this)
                    }
                    dataManager?.loadDataForSite(value)
                }
            }
        }
    var selectedBuilding: Building? = null
        set(value) {
            val oldValue = field
            if (oldValue != value) {
                field = value
                // Each return exits the setter with the new field already stored; it fires when
                // the fragment or its level selector worker is gone, and nothing is handled. The
                // updater reads selectedLevel, which applySelectedLevel sets before this setter
                // runs.
                scheduler?.handle(
                    LevelListUpdater(
                        fragmentRef.get() ?: return,
                        fragmentRef.get()?.mapFragment?.levelSelectorWorker ?: return,
                        selectedLevel,
                        calculatedLocation
                    )
                )
            }
        }
    var selectedLevel: Level? = null
        private set
    /**
     * Holds the last level chosen per building, and is written only when updateBuildingAndSite is
     * true. A linked map keeps each building's first insertion order even when its level is later
     * replaced.
     */
    val levelByBuilding = linkedMapOf<Building, Level?>()

    private val poiManager: PoiManager?
        get() = Pointr.getPointr()?.poiManager

    private val dataManager: DataManager?
        get() = Pointr.getPointr()?.dataManager

    private val scheduler: PendingTasksHandler?
        get() = fragmentRef.get()?.mapDidEndLoadingTaskHandler

    private val calculatedLocation: CalculatedLocation?
        get() = fragmentRef.get()?.mapFragment?.locationWorker?.currentLocation

    val levelsList: List<Level>
        get() = levelByBuilding.values.toList().mapNotNull { it }

    /**
     * The levels the map shows: the layer filters show the selected level's index in every
     * building of the selected site.
     */
    fun getDisplayedLevels(): List<Level> {
        // For example, if index 2 is selected and the site has buildings A, B and C, where C has
        // no level 2, this gives A's and B's level 2. It returns just the level when its building
        // or site chain is null.
        val level = selectedLevel ?: return emptyList()
        return level.building?.site?.buildings?.mapNotNull { building ->
            building.levels.firstOrNull { it.index == level.index }
        } ?: listOf(level)
    }

    private fun focusLevel(level: Level) {
        taskQueue.postToMainThread {
            focusOnLevel(level)
        }
    }

    // Follows the user's location when it is in the level's building, otherwise shows the whole building
    private fun focusOnLevel(level: Level) {
        val location = calculatedLocation
        if (location != null && location.isValid && location.level?.building == level.building) {
            // If the location is valid but has no usable coordinates, the camera fits the
            // location's own building.
            if (!location.isGeoValid) {
                location.building?.let { MapCameraManager.fitToBuilding(it) }
            } else {
                MapCameraManager.panTo(LatLng(location.lat, location.lon), true)
            }
        } else {
            // level.building must be non-null here, or the !! throws.
            MapCameraManager.fitToBuilding(level.building!!)
        }
    }

    private fun updateLevelSelector(fragment: PTRMapWidgetFragment, level: Level) {
        fragment.mapWidgetBinding.levelSelectorView.setSelectedLevelModel(
            LevelViewModel(
                level,
                fragment.mapFragment?.locationWorker?.currentLocation?.level == level,
                true
            )
        )
        // The list is rebuilt from the fragment's own building and level, not from the level
        // argument.
        fragment.mapFragment?.levelSelectorWorker?.buildLevelViewModels(
            fragment.building,
            fragment.level,
            calculatedLocation
        )?.let {
            fragment.mapWidgetBinding.levelSelectorView.updateLevelsList(it)
        }
    }

    private fun requestBuildingFilters(buildingIds: List<Int>) {
        mapViewRef.get()?.getMapAsync { applyBuildingFilters(buildingIds, it) }
    }

    // Only the SDK's own layers (ids containing "_ptr") get their filters rewritten
    private fun applyBuildingFilters(buildingIds: List<Int>, map: MapboxMap) {
        // setFilter is called per concrete layer class. Layers of other types, and layers whose
        // rewrite returns null, keep their filters.
        map.style?.layers?.filter { it.id.contains("_ptr") }?.onEach { layer ->
            when (layer) {
                is LineLayer -> layer.filter?.let { buildBuildingFilter(it, buildingIds) }?.let { layer.setFilter(it) }
                is HeatmapLayer -> layer.filter?.let { buildBuildingFilter(it, buildingIds) }?.let { layer.setFilter(it) }
                is CircleLayer -> layer.filter?.let { buildBuildingFilter(it, buildingIds) }?.let { layer.setFilter(it) }
                is SymbolLayer -> layer.filter?.let { buildBuildingFilter(it, buildingIds) }?.let { layer.setFilter(it) }
                is FillLayer -> layer.filter?.let { buildBuildingFilter(it, buildingIds) }?.let { layer.setFilter(it) }
                is FillExtrusionLayer -> layer.filter?.let { buildBuildingFilter(it, buildingIds) }?.let { layer.setFilter(it) }
            }
        }
    }

    /**
     * Collects the internalIdentifier of every building in the selected level's site, for example
     * ids 5 and 9 give [5, 9]. It returns early with no level, site or buildings, so
     * buildBuildingFilter never sees an empty id list from here.
     */
    fun loadSiteBuildings() {
        val site = selectedLevel?.building?.site
        val siteBuildings = site?.buildings ?: return
        val buildingIds = ArrayList<Int>(siteBuildings.size)
        for (building in siteBuildings) {
            buildingIds.add(building.internalIdentifier)
        }
        if (buildingIds.isEmpty()) {
            return
        }
        taskQueue.postToMainThread { requestBuildingFilters(buildingIds) }
        // Listeners run on the caller's thread; each is skipped if selectedLevel has become null.
        listeners.forEach { it(selectedLevel ?: return@forEach) }
    }

    private fun registerListener(listener: (Level) -> Unit) {
        listeners.add(listener)
    }

    private fun unregisterListener(listener: (Level) -> Unit) {
        listeners.remove(listener)
    }

    fun clear() {
        taskQueue.quitThread()
    }

    fun addListener(listener: (Level) -> Unit) {
        // Changes to the set go through taskQueue, the same queue from which applySelectedLevel
        // reaches loadSiteBuildings and iterates the set.
        taskQueue.post { registerListener(listener) }
    }

    fun removeListener(listener: (Level) -> Unit) {
        taskQueue.post { unregisterListener(listener) }
    }

    // animated moves the camera to the level, updateBuildingAndSite also updates the selected building and site
    fun setSelectedLevel(level: Level?, animated: Boolean, updateBuildingAndSite: Boolean) {
        taskQueue.post { applySelectedLevel(level, animated, updateBuildingAndSite) }
    }

    private fun applySelectedLevel(level: Level?, animated: Boolean, updateBuildingAndSite: Boolean) {
        Plog.v("Selected level updated. Level = $level")
        // Setting an equal level does nothing. selectedLevel is set first so the building setter's
        // LevelListUpdater sees it, and the building is set before the site because the site is
        // read from it. A null level clears both building and site.
        if (selectedLevel != level) {
            selectedLevel = level
            if (updateBuildingAndSite) {
                val building = level?.building
                if (level != null && building != null) {
                    levelByBuilding[building] = level
                }
                selectedBuilding = building
                selectedSite = selectedBuilding?.site
            }
            // This runs even when updateBuildingAndSite is false, using the new level's own site.
            loadSiteBuildings()
            level?.apply {
                scheduleLevelUpdate(this)
                if (animated) {
                    focusLevel(this)
                }
            }
        }
    }

    fun scheduleLevelUpdate(level: Level) {
        fragmentRef.get()?.apply {
            executor.postToMainThread { updateLevelSelector(this, level) }
        }
    }

    // Replaces the level index and building ids in a style filter; null when the filter has neither
    fun buildBuildingFilter(expression: Expression, buildingIds: List<Int>): Expression? {
        var expString = expression.toString()
        var levelUpdated = false
        var buildingUpdated = false
        levelFilterRegex.find(expString)?.let { result ->
            result.groups[1]?.range?.let {
                // This flips from false to true once, marking that the level value was replaced.
                levelUpdated = !levelUpdated
                expString = expString.replaceRange(it, selectedLevel?.index.toString())
            }
        }
        (bidMatchRegex.find(expString) ?: anyBidRegex.find(expString))?.let { result ->
            result.groups.firstOrNull()?.range?.let {
                buildingUpdated = !buildingUpdated
                // Ids are written as floats. For example, [5, 9] gives [\"any\", [\"==\",
                // [\"get\", \"bid\"], 5.0], [\"==\", [\"get\", \"bid\"], 9.0]]. first() throws on
                // an empty list.
                var buildingIdsStr = " [\"any\", [\"==\", [\"get\", \"bid\"], ${buildingIds.first().toFloat()}]"
                buildingIds.forEachIndexed { index, id ->
                    if (index != 0) {
                        if (buildingIdsStr.isNotEmpty()) {
                            buildingIdsStr += ","
                        }
                        buildingIdsStr += " [\"==\", [\"get\", \"bid\"], ${id.toFloat()}]"
                    }
                }
                buildingIdsStr += "]"
                expString = expString.replaceRange(it, buildingIdsStr)
            }
        }
        // A null result tells applyBuildingFilters to leave that layer's filter as it is.
        if (!buildingUpdated && !levelUpdated) {
            return null
        }
        return Expression.raw(expString)
    }

    fun getPoiDetails(id: String): PoiDetailsModel? {
        val poi = lastSite?.let {
            poiManager?.getPoiByIdentifier(it, id)
        }
        return if (poi != null) {
            val location = calculatedLocation.takeIf { it?.isValid == true }
            val duration = if (location != null) {
                // The travel time in seconds of the path there; -1 when a valid location exists
                // but no path comes back. It is 0 when there is no valid location.
                Pointr.getPointr()?.pathManager?.calculatePath(location, listOf(poi))?.travelTime?.toInt() ?: -1
            } else 0
            PoiDetailsModel(poi, duration, true)
        } else null
    }


    override fun onDataManagerReadyForSite(site: Site) = Unit

    override fun onDataManagerStartDataManagementForSite(site: Site, forced: Boolean) = Unit

    override fun onDataManagerBeginProcessingDataForSite(site: Site, forType: DataType?, fullRefresh: Boolean) = Unit

    override fun onDataManagerCompleteAllForSite(site: Site, fullRefresh: Boolean, success: Boolean, loadedFeatureTypes: List<ErrorMessage>?) = Unit

    override fun onDataManagerEndProcessingDataForSite(site: Site, forType: DataType?, fullRefresh: Boolean, success: Boolean, loadedFeatureTypes: List<ErrorMessage>?) {
        val currentSite = selectedSite
        // The readiness check runs against selectedSite, whatever site the event names. When it
        // passes, SiteLoadedAction is sent again and the controller stops listening.
        if (currentSite != null && success && poiManager?.hasContentForSite(currentSite) == true) {
            fragmentRef.get()?.let { scheduler?.handle(SiteLoadedAction(it, currentSite)) }
            dataManager?.removeListener(this)
        }
    }
}
