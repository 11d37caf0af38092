/*
 * Draws and tracks the highlighted POI on a Mapbox map, dims symbols that are not in a given
 * identifier list, and turns map clicks into marker-tap, POI-selection or location-tap events on
 * the fragment's events worker. The highlight is kept as features in the GeoJSON source
 * "source_selected_ptr", and highlightedPois mirrors which POI is drawn that way. The level set
 * through updateLevel is shared state: click handling and opacity changes read it at call time.
 * updateLevel must therefore be called before clicks can resolve POIs or emit locations, and
 * before opacity changes take effect. The map and fragment are held weakly, so each operation
 * quietly does nothing once they are gone.
 */
package com.brabevel.core.map.workers

import android.util.ArrayMap
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.helpers.extensions.getMapboxLevel
import com.brabevel.core.map.models.PoiDisplayState
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.UUID

/**
 * MapDrawableWorker is a class that is responsible for handling what is drawn inside the map
 */
class MapDrawableWorker(mapboxMap: MapboxMap, mapFragmentWeakRef: WeakReference<PTRMapFragment>) {

    fun interface PoiClickListener { fun onPoiClicked(poi: Poi) }

    /**
     * Held weakly, so every method here returns early or draws nothing after the map has been
     * collected.
     */
    private val mapboxMapRef = WeakReference(mapboxMap)
    /**
     * Tracks the display state per POI. Entries are set to NORMAL on unhighlight rather than
     * removed; the POI drawn highlighted is the only HIGHLIGHTED one.
     */
    val highlightedPois: MutableMap<Poi, PoiDisplayState> = ArrayMap()
    /**
     * Stays null until updateLevel is called. While null, clicks resolve no POI and emit no
     * location, and updateSymbolOpacity returns without changing anything.
     */
    private var currentLevel: Level? = null

    companion object {
        /**
         * Returns true only when at least one clicked feature resolved to a POI. Marker taps leave
         * the result false, and a click with no rendered features returns false and notifies
         * nothing. For example, a click on a marker alone notifies the marker tap and then also a
         * location tap.
         */
        private fun handleMapClick(
            mapboxMap: MapboxMap,
            mapFragmentWeakRef: WeakReference<PTRMapFragment>,
            mapDrawableWorker: MapDrawableWorker,
            clickLatLng: LatLng
        ): Boolean {
            var shouldEmitLocationClick = true
            var handled = false
            val pointF = mapboxMap.projection.toScreenLocation(clickLatLng)
            // A false result leaves the click unconsumed for other map click listeners.
            if (mapboxMap.style == null) {
                Plog.v("Style is not loaded yet. Won't process click event")
                return false
            }
            val features = mapboxMap.queryRenderedFeatures(pointF)
            if (features.isNotEmpty()) {
                val mapFragment = mapFragmentWeakRef.get() ?: return false
                features.forEach {
                    // Features without a string "fid" property are skipped. That property is
                    // written by highlightPoi and is presumably present on other POI features too.
                    val fid = it.getProperty("fid")?.asString ?: return@forEach
                    // The fragment's annotations take priority. Only a fid that is not an
                    // annotation key is looked up as a POI.
                    val mapMarker = mapFragment.annotations[fid]
                    if (mapMarker != null) {
                        mapFragment.mapEventsWorker?.notifyMarkerTapped(mapMarker)
                    } else {
                        val level = mapDrawableWorker.currentLevel
                        val building = level?.building
                        val site = building?.site
                        if (level != null && building != null && site != null) {
                            // Every matching feature is looked up, so one click can notify several
                            // selected POIs.
                            Pointr.getPointr()?.poiManager?.getPoiByIdentifier(site, fid)?.let { foundPoi ->
                                mapFragment.mapEventsWorker?.notifyPoiSelected(foundPoi)
                                shouldEmitLocationClick = false
                                handled = true
                            }
                        }
                    }
                }
                // A location tap is sent only when no feature resolved to a POI. It also needs
                // both a current level and its building, otherwise nothing is sent.
                if (shouldEmitLocationClick) {
                    val level = mapDrawableWorker.currentLevel
                    val building = level?.building

                    val calculatedLocation = if (level != null && building != null) {
                        CalculatedLocation(
                            lat = clickLatLng.latitude,
                            lon = clickLatLng.longitude,
                            site = building.site,
                            building = building,
                            level = level,
                        )
                    } else null

                    calculatedLocation?.let {
                        mapFragment.mapEventsWorker?.notifyLocationTapped(it)
                    }
                }
            }
            return handled
        }
    }

    /**
     * Looks up the highlight source by id on the current style, and returns null when the map or
     * style is unavailable.
     */
    private fun getSelectedSource(): GeoJsonSource? {
        val mapboxMap = mapboxMapRef.get() ?: return null
        return mapboxMap.style?.sources?.find { it.id == "source_selected_ptr" } as GeoJsonSource?
    }

    /**
     * Only stores the level. Nothing is redrawn until the next highlight, opacity or click call.
     */
    fun updateLevel(level: Level) {
        currentLevel = level
    }

    fun highlightPoi(poi: Poi) {
        // A POI with no level is logged and ignored, and highlightedPois is left untouched.
        val level = poi.location.level
        if (level == null) {
            Plog.w("POI without level!!! Cannot highlight")
            return
        }
        // The source is replaced with this single feature, so only the latest POI is drawn
        // highlighted and the others go back to NORMAL.
        highlightedPois.replaceAll { _, _ -> PoiDisplayState.NORMAL }
        highlightedPois[poi] = PoiDisplayState.HIGHLIGHTED
        val levelIndex = level.index
        // A missing building or site is written as id 0 in the feature properties.
        val buildingId = level.building?.internalIdentifier ?: 0
        val siteId = level.building?.site?.internalIdentifier ?: 0
        val point = Point.fromLngLat(poi.location.lon, poi.location.lat)
        // The feature id is a random UUID, so matching and click lookup rely on the "fid" property
        // rather than the id.
        val feature = Feature.fromGeometry(
            point,
            JsonObject(),
            UUID.randomUUID().toString()
        ).apply {
            addStringProperty("fid", poi.id)
            addNumberProperty("sid", siteId)
            addNumberProperty("bid", buildingId)
            addNumberProperty("lvl", levelIndex)
            addStringProperty("name", poi.name)
        }

        // The display states above are updated even when the map or style is gone and nothing gets
        // drawn.
        val mapSource = mapboxMapRef.get()?.style?.getSourceAs<GeoJsonSource>("source_selected_ptr")
        mapSource?.setGeoJson(FeatureCollection.fromFeature(feature))
    }

    fun unhighlightPoi(poi: Poi) {
        val mapSource = getSelectedSource() ?: return
        // Rebuilds the collection from the features the source currently reports, dropping every
        // feature whose fid equals this POI's id.
        val features = mapSource.querySourceFeatures(null)
        val modifiableFeatures = features.toMutableList()
        modifiableFeatures.removeAll { it.getStringProperty("fid") == poi.id }
        highlightedPois[poi] = PoiDisplayState.NORMAL
        mapSource.setGeoJson(FeatureCollection.fromFeatures(modifiableFeatures))
    }

    fun clearHighlights() {
        // When the source is missing, this returns before resetting any display state.
        val mapSource = getSelectedSource() ?: return
        highlightedPois.replaceAll { _, _ -> PoiDisplayState.NORMAL }
        mapSource.setGeoJson(FeatureCollection.fromFeatures(ArrayList<Feature>()))
    }

    /**
     * A null or empty list restores full icon and text opacity. Otherwise each symbol is shown or
     * hidden by its internalIdentifier. For example, with ["a","b"], a symbol "a" matches the any
     * branch and gets 1, while a symbol "c" fails every eq, passes every neq and gets 0.
     */
    fun updateSymbolOpacity(toHighLight: List<String>?) {
        val mapboxMap = mapboxMapRef.get() ?: return
        val currentLevel = currentLevel ?: return
        // Nothing changes when the current level has no Mapbox layers on this map.
        val mapboxLevel = mapboxMap.getMapboxLevel(currentLevel) ?: return
        val symbolLayer = mapboxLevel.symbolLayer

        if (toHighLight.isNullOrEmpty()) {
            symbolLayer.setProperties(
                PropertyFactory.iconOpacity(Expression.literal(1f)),
                PropertyFactory.textOpacity(Expression.literal(1f)),
            )
        } else {
            val highLightExpressions = toHighLight.map {
                Expression.eq(Expression.get("internalIdentifier"), Expression.literal(it))
            }.toTypedArray()

            val nonHighLightExpressions = toHighLight.map {
                Expression.neq(Expression.get("internalIdentifier"), Expression.literal(it))
            }.toTypedArray()

            symbolLayer.setProperties(
                PropertyFactory.iconOpacity(
                    Expression.switchCase(
                        Expression.any(*highLightExpressions),
                        Expression.literal(1f),
                        Expression.all(*nonHighLightExpressions),
                        Expression.literal(0f),
                        Expression.literal(1f)
                    )
                ),
                PropertyFactory.textOpacity(
                    Expression.switchCase(
                        Expression.any(*highLightExpressions),
                        Expression.literal(1f),
                        Expression.all(*nonHighLightExpressions),
                        Expression.literal(0f),
                        Expression.literal(1f)
                    )
                ),
            )

        }
    }

    /**
     * Registered once at construction. Each click passes this worker along, so the handler reads
     * currentLevel as it is at click time.
     */
    init {
        mapboxMap.addOnMapClickListener { clickLatLng ->  handleMapClick(mapboxMap, mapFragmentWeakRef, this, clickLatLng) }
    }
}
