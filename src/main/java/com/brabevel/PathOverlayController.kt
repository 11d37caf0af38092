/*
 * Keeps one active path session, relays its calculation and state events to the map widget, and
 * draws a path as a line on the map's path layer. Replacing a session aborts and detaches the old
 * one before announcing and attaching the new one. Drawing posts to the main thread and waits for
 * the map. It then keeps only the nodes on the level currently shown and writes them as GeoJSON
 * tagged with level, building and site ids. The widget is held weakly, and steps that need it are
 * skipped once it is gone.
 */
package com.brabevel

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.pathfinding.session.PathSessionListener
import com.brabevel.core.pathfinding.session.PathSessionState
import com.brabevel.core.poi.models.Poi
import java.lang.ref.WeakReference

class PathOverlayController(mapWidget: PTRMapWidgetFragment) : PathSessionListener {

    private val executor = BackgroundExecutor(PathOverlayController::class.java.toString())
    /**
     * Held weakly so the controller does not keep the fragment alive; each use re-reads it.
     */
    private val mapWidgetRef = WeakReference(mapWidget)

    private var session: PathSession? = null
    private var enabled: Boolean = true

    /**
     * Null when there is no session or destination, or when Poi.isPoi0 rejects the destination's
     * pointer; otherwise wraps that pointer in a new Poi.
     */
    val destinationPoi: Poi?
        get() {
            val destination = session?.destination
            return if (destination != null && Poi.isPoi0(destination.cppSharedPtr)) Poi(destination.cppSharedPtr)
            else null
        }

    fun setSession(pathSession: PathSession?) {
        if (!enabled) {
            Plog.v("PathFinding is disabled. Won't take any action")
            return
        }

        session?.let {
            it.abort()
            it.removeListener(this)
        }
        // If the widget is gone the event is dropped, but the listener is still attached and the
        // session is still stored.
        pathSession?.let {
            mapWidgetRef.get()?.advertise(PathSessionEvent(it))
            it.addListener(this)
        }
        session = pathSession
    }

    fun getSession(): PathSession? = session

    fun setEnabled(enabled: Boolean) {
        // Clears the session while enabled is still true; setting the flag first would make
        // setSession return early and leave the old session running.
        if (!enabled) setSession(null)
        this.enabled = enabled
    }

    fun clear() {
        executor.quitThread()
    }

    /**
     * A null path hides the path layer instead of drawing it.
     */
    fun drawPath(path: Path?) {
        executor.postToMainThread {
            renderPathWhenMapReady(this, path)
        }
    }

    /**
     * Neither callback calls drawPath; both only forward the event to the widget.
     */
    override fun onPathSessionCalculatedPath(pathSession: PathSession, calculatedPath: Path) {
        super.onPathSessionCalculatedPath(pathSession, calculatedPath)
        mapWidgetRef.get()?.advertise(PathCalculatedEvent(pathSession, calculatedPath))
    }

    override fun onPathSessionUpdatedState(pathSession: PathSession, sessionState: PathSessionState) {
        super.onPathSessionUpdatedState(pathSession, sessionState)
        mapWidgetRef.get()?.advertise(PathStateEvent(pathSession, sessionState))
    }

    companion object {
        /**
         * Returns without change if the style, widget, map fragment, current level or path layer
         * is missing.
         */
        private fun renderPathOnMap(controller: PathOverlayController, path: Path?, map: MapboxMap) {
            val style = map.style ?: return
            val mapWidget = controller.mapWidgetRef.get() ?: return
            val mapFragment = mapWidget.mapFragment ?: return
            val currentLevel = mapFragment.level ?: return

            val pathLayer = style.getLayer("path_default_ptr") ?: return

            if (path == null) {
                pathLayer.setProperties(PropertyFactory.visibility(Property.NONE))
                return
            }

            val building = currentLevel.building ?: return
            val site = building.site ?: return

            // Drops nodes that have no level or are on another level; a path over levels 0 and 1,
            // viewed on level 1, draws only its level-1 nodes in path order.
            val levelNodes = path.nodes.filter {
                it.location.level != null && it.location.level == currentLevel
            }
            val waypoints = levelNodes
                .map { Point.fromLngLat(it.location.lon, it.location.lat) }
            val feature = Feature.fromGeometry(LineString.fromLngLats(waypoints))

            // Add the level index as the "lvl" property
            feature.addNumberProperty("lvl", currentLevel.index)
            // Add the building id as the "bid" property
            feature.addNumberProperty("bid", building.internalIdentifier)
            // Add the site id as the "sid" property
            feature.addNumberProperty("sid", site.internalIdentifier)

            val featureCollection = FeatureCollection.fromFeature(feature)
            // Use the style to get the source object and set the GeoJSON
            // feature collection as the source data.
            val pathSource = style.getSourceAs<GeoJsonSource>("source_path_ptr") ?: return
            // Visibility is set only after the source is found, so a missing source leaves the
            // layer's visibility unchanged.
            pathLayer.setProperties(PropertyFactory.visibility(Property.VISIBLE))
            pathSource.setGeoJson(featureCollection)
        }

        private fun renderPathWhenMapReady(
            controller: PathOverlayController,
            path: Path?
        ) {
            val mapWidget: PTRMapWidgetFragment = controller.mapWidgetRef.get() ?: return
            val mapFragment = mapWidget.mapFragment ?: return
            val mapView = mapFragment.mapView
            // The render step re-reads the widget, since it may be collected before the map
            // callback runs.
            mapView.getMapAsync { map -> renderPathOnMap(controller, path, map) }
        }
    }
}
