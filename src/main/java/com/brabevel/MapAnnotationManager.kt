/*
 * Keeps GeoJSON point features for map annotations and pushes them into Mapbox style sources. The
 * public calls wait for the map through getMapAsync, then hand the style work to the dispatcher's
 * postToMainThread. Features for the default source live in features, and those for each custom
 * layer's source live in sourceFeatures under the source id. Every update replaces a source's
 * whole collection with its tracked list, so each list must mirror what its source shows. The
 * style must already hold the symbol_annotations_ptr layer, which is also the style template for
 * new custom layers.
 */
package com.brabevel

import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.models.PTRMapViewAnnotationLayer
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.nativecore.wrappers.Plog

import java.util.UUID

internal class MapAnnotationManager {

    /**
     * Named after this class; in this class it is used only to post style work through
     * postToMainThread.
     */
    private val dispatcher = BackgroundExecutor(MapAnnotationManager::class.java.toString())

    /**
     * Features shown in source_annotations_ptr, the source used when no custom layer is given.
     */
    private val features = ArrayList<Feature>()
    /**
     * Features per custom source id, filled by addAnnotationToStyle and emptied by
     * clearAllSources.
     */
    private val sourceFeatures = HashMap<String, ArrayList<Feature>>()

    fun addAnnotation(
        mapView: MapView,
        ptrMapViewMarker: PTRMapViewMarker,
        level: Level,
        layer: PTRMapViewAnnotationLayer?,
        completion: (Boolean, String?) -> Unit
    ) {
        // Catches exceptions raised while calling getMapAsync and reports them as a failure with
        // no source id.
        try {
            mapView.getMapAsync { mapboxMap ->
                addAnnotationOnMap(this, level, layer, ptrMapViewMarker, completion, mapboxMap)
            }
        } catch (e: Exception) {
            Plog.e("Error while adding annotation: ${e.localizedMessage}")
            completion.invoke(false, null)
        }
    }

    /**
     * sourceId chooses which tracked list is edited; source_annotations_ptr selects the default
     * features list.
     */
    fun removeAnnotation(
        mapView: MapView,
        ptrMapViewMarker: PTRMapViewMarker,
        sourceId: String,
        completion: () -> Unit
    ) {
        mapView.getMapAsync { mapboxMap ->
            removeAnnotationOnMap(ptrMapViewMarker, sourceId, this, completion, mapboxMap)
        }
    }

    fun clearAnnotations(mapView: MapView) {
        mapView.getMapAsync { mapboxMap ->
            clearAnnotationsOnMap(this, mapboxMap)
        }
    }

    companion object {
        /**
         * Runs addAnnotationToStyle through the dispatcher once the map is ready.
         */
        private fun addAnnotationOnMap(
            self: MapAnnotationManager,
            level: Level,
            layer: PTRMapViewAnnotationLayer?,
            annotation: PTRMapViewMarker,
            completion: (Boolean, String?) -> Unit,
            mapboxMap: MapboxMap
        ) {
            self.dispatcher.postToMainThread {
                addAnnotationToStyle(mapboxMap, self, level, layer, annotation, completion)
            }
        }

        private fun addAnnotationToStyle(
            mapboxMap: MapboxMap,
            self: MapAnnotationManager,
            level: Level,
            layer: PTRMapViewAnnotationLayer?,
            annotation: PTRMapViewMarker,
            completion: (Boolean, String?) -> Unit
        ) {
            // Returns without calling completion if the style is not loaded or lacks the template
            // layer.
            val style = mapboxMap.style ?: return
            val symbolAnnotationLayer = style.getLayer("symbol_annotations_ptr") as SymbolLayer? ?: return

            // Site and building ids are null when the level has no building; lvl is the property
            // that custom layers filter on.
            val siteId = level.building?.site?.internalIdentifier
            val buildingId = level.building?.internalIdentifier
            val levelIndex = level.index

            // Example: a layer with identifier cafes gives source_cafes_ptr and symbol_cafes_ptr;
            // with no layer, both fall back to the default ids.
            val sourceId = layer?.let { "source_${it.identifier}_ptr" } ?: "source_annotations_ptr"
            val annotationLayer = layer?.let { "symbol_${it.identifier}_ptr" } ?: "symbol_annotations_ptr"

            // The feature id is a fresh UUID, but removal matches on the fid property, which holds
            // the marker's identifier.
            val feature = Feature.fromGeometry(
                Point.fromLngLat(annotation.longitude, annotation.latitude)
                    , JsonObject()
                    , UUID.randomUUID().toString())
                .apply {
                    addStringProperty("typeCode", "annotation")
                    addNumberProperty("bid", buildingId)
                    addStringProperty("fid", annotation.identifier)
                    addNumberProperty("sid", siteId)
                    addNumberProperty("lvl", levelIndex)
                    addStringProperty("name", annotation.text)
                }

            // With no layer, annotationLayer is symbol_annotations_ptr, which the template check
            // above already found, so that case always takes this branch; the else branch is
            // reached only for a custom layer not yet in the style.
            if ((style.getLayer(annotationLayer) as SymbolLayer?) != null) {
                // A missing source ends the call without calling completion.
                val source = style.getSource(sourceId) as GeoJsonSource? ?: return
                if (layer != null) {
                    // Creates the list on first use, then republishes the whole list to the
                    // source.
                    self.sourceFeatures[sourceId] = self.sourceFeatures[sourceId] ?: arrayListOf()
                    self.sourceFeatures[sourceId]?.add(feature)
                    self.sourceFeatures[sourceId]?.let {
                        source.setGeoJson(FeatureCollection.fromFeatures(it))
                    }
                } else {
                    // Makes the default layer visible each time a default annotation is added.
                    style.getLayer("symbol_annotations_ptr")?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                    self.features.add(feature)
                    source.setGeoJson(FeatureCollection.fromFeatures(self.features))
                }
                completion(true, source.id)
            } else if (layer != null) {
                // First annotation for this custom layer: builds its symbol layer and copies most
                // icon or text properties from the template layer.
                val annotationSymbolLayer = SymbolLayer(annotationLayer, sourceId)

                val hasImageBitmap = true
                val annotationIdentifier = annotation.identifier
                val icon = layer.icon
                if (icon != null) {
                    // The image is keyed by the marker identifier and registered only if absent,
                    // so a later marker with the same identifier keeps the first icon.
                    if (style.getImage("$annotationIdentifier-image") == null) {
                        style.addImage("$annotationIdentifier-image", icon)
                    }
                    annotationSymbolLayer.setProperties(
                        PropertyFactory.iconImage("$annotationIdentifier-image"),
                        symbolAnnotationLayer.iconPadding,
                        symbolAnnotationLayer.iconAnchor,
                        PropertyFactory.iconAllowOverlap(hasImageBitmap) ?: symbolAnnotationLayer.iconAllowOverlap,
                        symbolAnnotationLayer.iconOffset,
                        symbolAnnotationLayer.iconOpacity,
                        symbolAnnotationLayer.iconPitchAlignment,
                        symbolAnnotationLayer.iconRotate,
                        symbolAnnotationLayer.iconRotationAlignment,
                        symbolAnnotationLayer.iconSize,
                        symbolAnnotationLayer.iconTextFit,
                        symbolAnnotationLayer.iconTextFitPadding,
                        symbolAnnotationLayer.iconTranslate,
                        symbolAnnotationLayer.iconTranslateAnchor,
                        symbolAnnotationLayer.iconTranslate,
                        symbolAnnotationLayer.iconKeepUpright)
                } else {
                    // Without an icon, the layer shows layer.text in layer.color as its text
                    // field.
                    annotationSymbolLayer.setProperties(
                        PropertyFactory.textAllowOverlap(hasImageBitmap),
                        PropertyFactory.textAllowOverlap(hasImageBitmap) ?: symbolAnnotationLayer.textAllowOverlap,
                        PropertyFactory.textColor(layer.color),
                        symbolAnnotationLayer.textFont,
                        symbolAnnotationLayer.textJustify,
                        symbolAnnotationLayer.textLetterSpacing,
                        symbolAnnotationLayer.textLineHeight,
                        symbolAnnotationLayer.textTranslate,
                        symbolAnnotationLayer.textTransform,
                        symbolAnnotationLayer.textTranslateAnchor,
                        symbolAnnotationLayer.textVariableAnchor,
                        symbolAnnotationLayer.textWritingMode,
                        PropertyFactory.textField(layer.text))
                }

                // The layer draws only features whose lvl equals this first annotation's level
                // index, and that includes features added to the same source later.
                annotationSymbolLayer.setFilter(Expression.all(Expression.eq(Expression.get("lvl"), Expression.literal(levelIndex))))
                style.addLayer(annotationSymbolLayer)

                // Seeds the tracked list with the same feature the new source starts with, so
                // later setGeoJson calls keep both in step.
                self.sourceFeatures[sourceId] = self.sourceFeatures[sourceId] ?: arrayListOf()
                self.sourceFeatures[sourceId]?.add(feature)
                style.addSource(GeoJsonSource(sourceId, FeatureCollection.fromFeature(feature)))
                completion(hasImageBitmap, sourceId)
            }
        }

        /**
         * Looks up the style and source before posting; if either is missing, completion is never
         * called.
         */
        private fun removeAnnotationOnMap(
            annotation: PTRMapViewMarker,
            sourceId: String,
            self: MapAnnotationManager,
            completion: () -> Unit,
            mapboxMap: MapboxMap
        ) {
            val style = mapboxMap.style ?: return
            val annotationIdentifier = annotation.identifier
            val source = style.getSource(sourceId) as GeoJsonSource? ?: return
            self.dispatcher.postToMainThread {
                removeAnnotationFromSource(source, self, sourceId, annotationIdentifier, completion)
            }
        }

        private fun removeAnnotationFromSource(
            source: GeoJsonSource,
            self: MapAnnotationManager,
            sourceId: String,
            onMapAnnotationIdentifier: String,
            completion: () -> Unit
        ) {
            // Branches on the source id: a custom source edits its sourceFeatures list, and the
            // default source edits features.
            if (source.id != "source_annotations_ptr") {
                // If nothing is tracked for sourceId, an empty list is used and the source ends up
                // cleared.
                val annotationFeatures = self.sourceFeatures[sourceId] ?: arrayListOf()
                // completion runs once per removed feature whose fid matches, so twice for two
                // matches and not at all for none.
                annotationFeatures.removeAll { feature ->
                    val annotationIdentifier = feature.getStringProperty("fid")
                    if (annotationIdentifier == onMapAnnotationIdentifier) {
                        completion.invoke()
                        true
                    } else {
                        false
                    }
                }
                source.setGeoJson(FeatureCollection.fromFeatures(annotationFeatures))
            } else {
                self.features.removeAll { feature ->
                    val annotationIdentifier = feature.getStringProperty("fid")
                    if (annotationIdentifier == onMapAnnotationIdentifier) {
                        completion.invoke()
                        true
                    } else {
                        false
                    }
                }
                source.setGeoJson(FeatureCollection.fromFeatures(self.features))
            }
        }

        /**
         * Does nothing if the style is not loaded; otherwise the clearing is posted through the
         * dispatcher.
         */
        private fun clearAnnotationsOnMap(self: MapAnnotationManager, mapboxMap: MapboxMap) {
            val style = mapboxMap.style ?: return
            self.dispatcher.postToMainThread {
                clearAllSources(self, style)
            }
        }

        /**
         * Empties every tracked custom source and the default source, then drops the lists so
         * later adds start fresh; layers and images stay in the style.
         */
        private fun clearAllSources(self: MapAnnotationManager, style: Style) {
            self.sourceFeatures.forEach { (sid, _) ->
                style.getSource(sid)?.let {
                    (it as GeoJsonSource).setGeoJson(FeatureCollection.fromFeatures(listOf()))
                }
            }
            (style.getSource("source_annotations_ptr") as GeoJsonSource?)?.setGeoJson(FeatureCollection.fromFeatures(listOf()))
            self.sourceFeatures.clear()
            self.features.clear()
        }
    }
}
