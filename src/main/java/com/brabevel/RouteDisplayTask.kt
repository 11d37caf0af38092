/*
 * Shows a computed route on the main thread. POI details listeners are first told to stop loading.
 * A non-null path then fills and expands the route summary and collapses the POI details, while a
 * null path hands off to the location error dialog.
 */
package com.brabevel

import com.brabevel.core.map.viewmodels.route.RouteSummaryViewModel
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.poi.models.Poi

internal class RouteDisplayTask(
    private val fragment: PTRMapWidgetFragment,
    val mapWidget: PTRMapWidgetFragment,
    private val path: Path?,
    private val poi: Poi,
    private val owner: PoiNavigator,
) : () -> Unit {

    override fun invoke() {
        postRouteSummary()
    }

    private fun postRouteSummary() {
        // The UI work is posted to the main thread, whichever thread invoke runs on.
        fragment.executor.postToMainThread {
            showRouteSummary(mapWidget, path, fragment, poi, owner)
        }
    }

    companion object {
        private fun showRouteSummary(
            mapWidget: PTRMapWidgetFragment,
            path: Path?,
            fragment: PTRMapWidgetFragment,
            poi: Poi,
            owner: PoiNavigator,
        ) {
            // This is advertised before the path check, so loading stops whether or not a path
            // exists.
            mapWidget.advertise(PoiDetailsLoadingDispatch(fragment))
            // Without a path the location error dialog task runs instead
            ifNull(path?.let {
                fragment.mapWidgetBinding.run {
                    routeSummaryView.setModel(RouteSummaryViewModel(it, poi))
                    routeSummaryView.expand()
                    poiDetailsView.collapse()
                }
            }, RetryLocationErrorTask(owner, mapWidget))
        }
    }
}
