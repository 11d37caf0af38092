/*
 * Starts navigation to a POI. navigateToPoi checks the current location on the caller's thread; if
 * the location is valid it moves the path work to a background executor, and if not it queues the
 * location error dialog. On the background thread, obstacle and graph refresh listeners are
 * registered. If the site's obstacle and graph content are both already present, the path is
 * computed at once, the listeners are dropped, and then either a route summary task is queued or a
 * path session is applied on the main thread.
 */
package com.brabevel

import com.brabevel.core.graph.GraphManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.obstacle.ObstacleManager
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.poi.models.PoiContainer

class PoiNavigator {
    private val executor = BackgroundExecutor(PoiNavigator::class.java.toString())
    /**
     * These are kept so the next calculation can unregister them, and both are null after a direct
     * calculation.
     */
    private var obstacleListener: ObstacleManager.Listener? = null
    private var graphListener: GraphManager.Listener? = null

    fun navigateToPoi(
        mapWidget: PTRMapWidgetFragment,
        poi: Poi,
        animateRouteCalc: Boolean,
    ): Boolean {
        // A null map fragment, worker or location, or an invalid location, falls through to the
        // error dialog and returns false.
        mapWidget.mapFragment?.locationWorker?.currentLocation?.let {
            if (it.isValid) {
                executor.post {
                    calculateAndApplyPath(
                        this,
                        mapWidget,
                        poi,
                        animateRouteCalc,
                    )
                }
                // true means the work was queued, not that a path was found.
                return true
            }
        }
        mapWidget.mapDidEndLoadingTaskHandler.handle(LocationErrorDialogAction(mapWidget, mapWidget))
        return false
    }

    fun cancelPendingTasks() = executor.quitThread()

    companion object {
        private fun calculateAndApplyPath(
            navigator: PoiNavigator,
            fragment: PTRMapWidgetFragment,
            poi: Poi,
            animateRouteCalc: Boolean,
        ) {
            // Listeners are registered before the site and content checks, so they stay registered
            // when either check fails. The previous pair is removed first, so at most one is held.
            navigator.obstacleListener?.let { Pointr.pointr?.obstacleManager?.removeListener(it) }
            navigator.graphListener?.let { Pointr.pointr?.graphManager?.removeListener(it) }
            val obstacleListener = ObstacleRefreshListener(navigator, fragment, poi, animateRouteCalc)
            navigator.obstacleListener = obstacleListener
            navigator.graphListener = GraphRefreshListener(navigator, fragment, poi, animateRouteCalc)

            Pointr.pointr?.obstacleManager?.addListener(obstacleListener)
            navigator.graphListener?.let { Pointr.pointr?.graphManager?.addListener(it) }

            val site = fragment.site ?: return
            if (Pointr.pointr?.obstacleManager?.hasContentForSite(site) == true && Pointr.pointr?.graphManager?.hasContentForSite(
                    site
                ) == true) {
                // Content for the site is already loaded, so the path is calculated right away
                val path = Pointr.pointr?.pathManager?.calculatePath(listOf(poi))
                // Clearing both fields means the next call's removal step finds nothing to remove.
                navigator.obstacleListener?.let { Pointr.pointr?.obstacleManager?.removeListener(it) }
                navigator.graphListener?.let { Pointr.pointr?.graphManager?.removeListener(it) }
                navigator.obstacleListener = null
                navigator.graphListener = null
                // With animation, the path, which may be null, goes to RouteDisplayTask through
                // the end-of-loading handler. Without animation, a new path session is started
                // from the POI alone and applied on the main thread, and the computed path goes
                // unused.
                if (animateRouteCalc) fragment.mapDidEndLoadingTaskHandler.handle(RouteDisplayTask(
                    fragment,
                    fragment,
                    path,
                    poi,
                    navigator)) else {
                    Pointr.pointr?.pathManager?.startPathSession(PoiContainer(poi))
                        ?.let { fragment.executor.postToMainThread { applyPathSession(fragment, it) } }
                }
            }
        }

        // Runs on the main thread: it sets the map's current session first, then stops the details
        // view's loading state and collapses it.
        private fun applyPathSession(
            fragment: PTRMapWidgetFragment,
            session: PathSession,
        ) {
            fragment.mapFragment?.currentPathSession = session
            fragment.mapWidgetBinding.poiDetailsView.setLoading(false)
            fragment.mapWidgetBinding.poiDetailsView.collapse()
        }
    }

}
