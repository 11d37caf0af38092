/*
 * Turns path-session events into updates of the map widget's path-finding UI. Each event reaches
 * the fragment through a weak reference, waits on mapDidEndLoadingTaskHandler, and then posts its
 * UI work to the main thread. Init opens the panel, offsets the map, hides search, advertises the
 * start and pans to the user. A newly calculated path or the Active state rebuilds the route
 * header and redraws the path. Failed, Aborted and Arrived end the session on the map fragment,
 * and every other state is ignored.
 */
package com.brabevel.core.map.handlers

import android.view.ViewGroup
import com.mapbox.mapboxsdk.geometry.LatLng
import com.brabevel.MapCameraManager
import com.brabevel.MapWidgetBinding
import com.brabevel.core.map.helpers.extensions.setMargins
import com.brabevel.core.map.models.events_listeners.PathUpdatesEventsListener
import com.brabevel.core.map.viewmodels.route.RouteItemViewModel
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.pathfinding.NavigationFooterView
import com.brabevel.core.map.views.route.RouteHeaderView
import com.brabevel.core.pathfinding.model.GraphNodeConverter
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.pathfinding.session.PathSessionState
import com.brabevel.core.poi.models.Poi
import com.brabevel.getDirectionIcon
import java.lang.ref.WeakReference

open class PathUpdatesEventHandler(mapWidget: PTRMapWidgetFragment) : PathUpdatesEventsListener {
    /**
     * Held weakly, so any event that arrives after the fragment is gone is dropped.
     */
    private val fragmentRef = WeakReference(mapWidget)

    /**
     * The header is built from pathSession.currentPath; calculatedPath itself is not read.
     */
    override fun onPathSession(pathSession: PathSession, calculatedPath: Path) {
        fragmentRef.get()?.let {
            it.mapDidEndLoadingTaskHandler.handle {
                it.executor.postToMainThread {
                    updateRouteHeader(pathSession, it)
                }
            }
        }
    }

    override fun onPathSession(pathSession: PathSession, state: PathSessionState) {
        when (state) {
            PathSessionState.Init -> {
                fragmentRef.get()?.let {
                    it.mapDidEndLoadingTaskHandler.handle {
                        it.executor.postToMainThread {
                            startPathFindingUi(it, pathSession)
                        }
                    }
                }
            }
            PathSessionState.Failed, PathSessionState.Aborted, PathSessionState.Arrived -> {
                // Computed before any posting. Failed and Aborted run the same teardown as Arrived
                // but skip onDestinationReached.
                val arrived = state == PathSessionState.Arrived
                fragmentRef.get()?.let {
                    it.mapDidEndLoadingTaskHandler.handle {
                        it.mapWidgetBinding.apply {
                            // The binding is captured when the loading handler runs, while
                            // finishPathFinding runs later on the main thread.
                            it.executor.postToMainThread {
                                finishPathFinding(arrived, this, this@PathUpdatesEventHandler, it)
                            }
                        }
                    }
                }
            }
            PathSessionState.Active -> {
                fragmentRef.get()?.let {
                    it.mapDidEndLoadingTaskHandler.handle {
                        it.executor.postToMainThread {
                            updateRouteHeader(pathSession, it)
                        }
                    }
                }
            }
            else -> {
                // ignore other states
            }
        }
    }

    private fun finishPathFinding(
        arrived: Boolean,
        mapWidgetBinding: MapWidgetBinding,
        handler: PathUpdatesEventHandler,
        widget: PTRMapWidgetFragment
    ) {
        if (arrived) {
            mapWidgetBinding.pathFindingView.onDestinationReached()
        }
        // If the path worker has a destination POI, its highlight is removed before the session is
        // cleared.
        handler.fragmentRef.get()?.mapFragment?.pathWorker?.apply {
            destinationPoi?.let {
                widget.mapFragment?.unhighlightPoi(it)
            }
        }
        // The session and path are cleared first, and only then is the tracking-mode worker told
        // that path finding stopped.
        widget.mapFragment?.currentPathSession = null
        widget.mapFragment?.currentPath = null
        widget.mapFragment?.trackingModeWorker?.advertisePathFindingStopped()
    }

    private fun updateRouteHeader(
        pathSession: PathSession,
        widget: PTRMapWidgetFragment
    ) {
        // Each direction becomes a RouteItemViewModel, using an icon from its direction type and
        // converted node type code. The header model then holds these items and the path's travel
        // time as a Float. If there is no path worker or no current path, the header is left
        // unchanged.
        val currentPath = pathSession.currentPath
        fragmentRef.get()?.mapFragment?.pathWorker?.let {
            currentPath?.let { path ->
                val routeItems = path.directions.map { direction ->
                    RouteItemViewModel(
                        getDirectionIcon(
                            direction.directionType,
                            GraphNodeConverter.convertNodeToUsableType(
                                direction.nodeTypeCode
                            ), true
                        ),
                        direction.message,
                        direction.durationInSeconds,
                    )
                }
                RouteHeaderView.RouteHeaderModel(routeItems, path.travelTime.toFloat())
            }
        }?.let {
            widget.mapWidgetBinding.pathFindingView.setHeaderModel(it)
        }
        // drawPath is called even when the session has no current path, and in that case it
        // receives null.
        fragmentRef.get()?.mapFragment?.pathWorker?.drawPath(pathSession.currentPath)
    }

    private fun startPathFindingUi(
        widget: PTRMapWidgetFragment,
        pathSession: PathSession?
    ) {
        widget.apply {
            mapWidgetBinding.apply {
                bottomSheet.collapse()
                // The footer gets the destination only when it is a Poi; any other destination
                // type gives the footer a null POI.
                pathFindingView.setFooterModel(
                    NavigationFooterView.NavigationFooterModel(pathSession?.destination as? Poi))
                // The route header is shown only when widgetConfig exists and
                // routeHeaderViewEnabled is true.
                pathFindingView.show(widgetConfig?.routeHeaderViewEnabled == true)
                // Read after show(). The map's parent is offset by the route header's height minus
                // 50, so a 300 px header gives 250.
                val footerHeight = pathFindingView.binding.routeHeaderView.height
                (mapFragment?.mapView?.parent as ViewGroup).setMargins(0, footerHeight - 50, 0, 0)

                searchFragment?.hide()
                mapFragment?.trackingModeWorker?.advertisePathFindingStarted()
                // The camera pans only when the location worker has a current location.
                mapFragment?.locationWorker?.currentLocation?.let { loc ->
                    MapCameraManager.panTo(LatLng(loc.lat, loc.lon), true)
                }
            }
        }
    }
}
