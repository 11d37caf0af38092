/*
 * Handles the two actions of the route summary view. NAVIGATE starts a path session for the
 * summary's POI through the Pointr singleton and stores it on the map fragment. DISMISS queues a
 * reopening of the POI details panel and collapses the summary. The reopening is broadcast through
 * the fragment's advertise call, and only a PoiDetailsEventsHandler acts on it, reusing the model
 * already held by the details view.
 */
package com.brabevel.core.map.handlers

import com.brabevel.core.management.Pointr
import com.brabevel.core.map.models.RouteSummaryViewAction
import com.brabevel.core.map.models.events_listeners.RouteSummaryEventsListener
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.route.RouteSummaryView
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.poi.models.PoiContainer
import java.lang.ref.WeakReference

/**
 * Handles PTRMapWidgetFragment's RouteSummaryEvents
 * Contains the logic when RouteSummaryEventsListener events are broadcasted with "advertise" function
 * implemented
 */
internal class RouteSummaryEventsHandler(mapWidgetFragment: PTRMapWidgetFragment) : RouteSummaryEventsListener {

    private val mapWidgetFragmentRef: WeakReference<PTRMapWidgetFragment> =
            WeakReference(mapWidgetFragment)

    override fun onRouteSummaryViewAction(routeSummaryViewAction: RouteSummaryViewAction,
                                          routeSummaryView: RouteSummaryView) {
        when (routeSummaryViewAction) {
            RouteSummaryViewAction.NAVIGATE -> {
                // Get poi
                val poi: Poi? = routeSummaryView.routeSummaryModel.poi
                // The session is null when the POI, the Pointr instance, or its path manager is
                // null, or when starting fails; the fragment's current session is then left
                // unchanged.
                val pathSession: PathSession? = poi?.let { Pointr.getPointr()?.pathManager?.startPathSession(PoiContainer(it)) }
                if (pathSession != null) {
                    mapWidgetFragmentRef.get()?.mapFragment?.currentPathSession = pathSession
                }
            }
            RouteSummaryViewAction.DISMISS -> {
                // Show/expand "PoiDetails View"
                mapWidgetFragmentRef.get()?.let {
                    // The reopening is queued on the main thread, while the collapse below runs
                    // immediately.
                    it.executor.postToMainThread {
                        showPoiDetailsFromSummary(it)
                    }
                }
                // Collapse/hide "Route Summary View"
                routeSummaryView.collapse()
            }
        }
    }

    private fun showPoiDetailsFromSummary(mapWidgetFragment: PTRMapWidgetFragment) {
        // Get poi details model
        val poiDetailsModel = mapWidgetFragment.mapWidgetBinding.poiDetailsView.poiDetailsModel
        // With no model in the details view nothing reopens, but the summary still collapses.
        if (poiDetailsModel != null) {
            mapWidgetFragment.advertise {
                (it as? PoiDetailsEventsHandler)?.setModelAndShow(mapWidgetFragment.mapWidgetBinding.poiDetailsView, poiDetailsModel, true)
            }
        }
    }
}
