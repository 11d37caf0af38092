/*
 * Reacts to actions from a POI details view and to requests to fill, show, and toggle that view,
 * passing work on to the map widget fragment. The fragment is held only weakly, so every step that
 * needs it is skipped once it has been collected. setModelAndShow records whether the panel was
 * opened from navigation or from a map click. A later Dismiss reads those two flags on the main
 * thread to choose between expanding and merely showing the search panel, then unhighlights the
 * POI.
 */
package com.brabevel.core.map.handlers

import androidx.annotation.UiThread
import com.brabevel.BackgroundExecutor
import com.brabevel.core.map.models.PoiDetailViewAction
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.map.models.events_listeners.PoiDetailEventsListener
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.poi.PoiDetailsView
import com.brabevel.core.poi.models.Poi
import java.lang.ref.WeakReference

/**
 * Handles "PoiDetailsView" events
 * Contains the logic when "PoiDetailEventsListener" events are broadcasted with [advertise] function
 *
 */
internal class PoiDetailsEventsHandler(mapWidgetFragment: PTRMapWidgetFragment) : PoiDetailEventsListener {

    private val fragmentRef : WeakReference<PTRMapWidgetFragment> = WeakReference(mapWidgetFragment)

    /**
     * Both flags keep their values until the next setModelAndShow, so a Dismiss that arrives
     * before any show sees false and expands search.
     */
    private var fromNavigation = false
    private var fromMapClick = false

    /**
     * Used only by setLoading; the other entry points act on the view directly or go through the
     * fragment's executor.
     */
    private val uiExecutor : BackgroundExecutor = BackgroundExecutor(PoiDetailsEventsHandler::class.java.toString())

    override fun onPoiDetailViewAction(poiDetailsView: PoiDetailsView, poiDetailViewAction: PoiDetailViewAction, poi: Poi?) {
        when (poiDetailViewAction) {
            // If the POI is null or the fragment is gone, Navigate does nothing; the two navigate
            // actions differ only in the true or false they pass.
            PoiDetailViewAction.Navigate -> fragmentRef.get()?.let { if (poi != null) it.calculateRouteSummaryForPoi(poi, true) }
            PoiDetailViewAction.NavigateWithoutRouteSummary -> fragmentRef.get()?.let { if (poi != null) it.calculateRouteSummaryForPoi(poi, false) }
            PoiDetailViewAction.Dismiss -> {
                // The collapse runs at once, even if the fragment is gone; only the search and
                // unhighlight follow-up needs the fragment and is queued.
                poiDetailsView.collapse()
                fragmentRef.get()?.let {
                    if (poiDetailViewAction == PoiDetailViewAction.Dismiss) {
                        it.executor.postToMainThread {
                            handleDismissedPoi(it, poi)
                        }
                    }
                }
            }
            PoiDetailViewAction.Expand -> {}
        }
    }

    /**
     * Search expands only when both flags are false; if either is true, for example fromNavigation
     * true and fromMapClick false, it is only shown.
     */
    private fun handleDismissedPoi(mapWidgetFragment: PTRMapWidgetFragment, poi: Poi?) {
        if (!fromNavigation && !fromMapClick) {
            mapWidgetFragment.searchFragment?.expand()
        } else {
            mapWidgetFragment.searchFragment?.show()
        }

        poi?.let {
            mapWidgetFragment.mapFragment?.unhighlightPoi(it)
        }
    }

    @UiThread
    override fun setModelAndShow(poiDetailsView: PoiDetailsView, poiDetailsModel: PoiDetailsModel,
                                 isFromNavigation: Boolean, isFromMapClick: Boolean) {
        // The data worker is attached before the model is set; when the fragment or its worker is
        // null, the view keeps whatever worker it already had.
        fragmentRef.get()?.let { mapWidgetFragment ->
            mapWidgetFragment.mapDataWorker?.let { dataWorker ->
                poiDetailsView.mapDataWorker = WeakReference(dataWorker)
            }
        }

        poiDetailsView.setModel(poiDetailsModel)
        this.fromNavigation = isFromNavigation
        this.fromMapClick = isFromMapClick
        // The model and flags are stored before expanding, so a Dismiss triggered from the
        // expanded view reads the flags for this opening.
        poiDetailsView.expand()
    }

    @UiThread
    override fun setLoading(poiDetailsView: PoiDetailsView, isLoading: Boolean) {
        uiExecutor.postToMainThread { setLoadingState(poiDetailsView, isLoading) }
    }

    @UiThread
    override fun setBottomButtonEnabled(poiDetailsView: PoiDetailsView, isEnabled: Boolean) {
        poiDetailsView.setBottomButtonEnabled(isEnabled)
    }

    private fun setLoadingState(poiDetailsView: PoiDetailsView, isLoading: Boolean) {
        poiDetailsView.setLoading(isLoading)
    }
}
