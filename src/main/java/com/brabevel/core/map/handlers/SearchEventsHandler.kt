/*
 * Connects the search UI to the map widget fragment. Typed input goes straight to the fragment's
 * search fragment. A tapped result is posted to the main thread, where its details are looked up
 * by id. The map then stops tracking, level listeners are told which level to show, the map
 * focuses on the POI, and the details panel opens. Missing details for the id make the whole
 * selection a no-op.
 */
package com.brabevel.core.map.handlers

import androidx.annotation.UiThread
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.models.events_listeners.LevelSelectorEventListener
import com.brabevel.core.map.models.events_listeners.SearchEventsListener
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.widget.search.SearchItemViewModel
import java.lang.ref.WeakReference

internal class SearchEventsHandler(mapWidgetFragment: PTRMapWidgetFragment) : SearchEventsListener {

    private val mapWidgetFragmentRef: WeakReference<PTRMapWidgetFragment> = WeakReference(mapWidgetFragment)

    @UiThread
    override fun onSearchInput(searchInput: String) {
        val mapWidgetFragment = mapWidgetFragmentRef.get()
        val searchFragment = mapWidgetFragment?.searchFragment

        // Input is dropped when the fragment has been collected or has no search fragment.
        if (mapWidgetFragment != null && searchFragment != null) {
            searchFragment.onSearchInput(searchInput)
        }
    }

    @UiThread
    override fun onSearchRowEvent(poiViewModel: SearchItemViewModel.PoiViewModel) {
        mapWidgetFragmentRef.get()?.let {
            // The handler passes itself along so the posted work can reach its own weak fragment
            // reference.
            it.executor.postToMainThread { selectSearchPoi(it, poiViewModel, this) }
        }
    }

    private fun selectSearchPoi(mapWidgetFragment: PTRMapWidgetFragment, poiViewModel: SearchItemViewModel.PoiViewModel,
                                handler: SearchEventsHandler) {
        val mapDataWorker = mapWidgetFragment.mapFragment?.mapDataWorker
        // A null map fragment, data worker, or unknown id yields no model and skips the selection.
        val poiDetailsModel = mapDataWorker?.getPoiDetails(poiViewModel.id)

        if (poiDetailsModel != null) {
            mapWidgetFragment.mapFragment?.trackingModeWorker?.setTrackingMode(MapTrackingMode.NO_TRACKING)
            // The POI must have a non-null level, or the !! below
            // throws. isSameLevel is false when the current location or its level is null.
            val isSameLevel = poiDetailsModel.poi.location.level ==
                    mapWidgetFragment.mapFragment?.locationWorker?.currentLocation?.level
            // Reads the handler's weak reference, so the level broadcast is skipped if the
            // fragment has been collected, while the focus and details calls below still use the
            // parameter. For example, a POI on the same level as the user gives isSameLevel true,
            // and a POI one level up gives false.
            handler.mapWidgetFragmentRef.get()?.advertise {
                (it as? LevelSelectorEventListener)?.let { listener ->
                    val levelViewModel = LevelViewModel(
                            poiDetailsModel.poi.location.level!!,
                            isSameLevel, true
                    )
                    listener.onLevelSelected(mapWidgetFragment.mapWidgetBinding.levelSelectorView, levelViewModel)
                }
            }
            mapWidgetFragment.focusMapOnPoi(poiDetailsModel = poiDetailsModel, zoomToDefault = true)
            mapWidgetFragment.showPoiDetailsView(poiDetailsModel, false)
        }
    }
}
