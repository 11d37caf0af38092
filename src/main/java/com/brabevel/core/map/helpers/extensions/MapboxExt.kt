/*
 * Looks up the per-level style layers of an indoor map and bundles them into a MapboxLevel. Each
 * layer id is built from the level's site id, building id and index, plus a suffix naming the
 * layer kind. Only the marker layer is required for a result.
 */
package com.brabevel.core.map.helpers.extensions

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.models.MapboxLevel

internal fun MapboxMap.getMapboxLevel(level: Level): MapboxLevel? {
    val levelPoiLayer = getLayerForLevel(level, "_poi") as FillLayer?
    val levelFixtureLayer = getLayerForLevel(level, "_fixture") as FillExtrusionLayer?
    val levelMarkerLayer = (getLayerForLevel(level, "_marker") as SymbolLayer?) ?: return null
    val levelMarkerSelectedLayer = getLayerForLevel(level, "_marker_selected") as SymbolLayer?

    return MapboxLevel(levelPoiLayer, levelFixtureLayer, levelMarkerLayer, levelMarkerSelectedLayer)
}

private fun MapboxMap.getLayerForLevel(level: Level, layerSuffix: String): Layer? {
    val currentStyle = style ?: return null
    val buildingId = level.building?.internalIdentifier
    val siteId = level.building?.site?.internalIdentifier
    val index = level.index
    // For site s1, building b2, index 0 and suffix _marker this yields ptr_s1_b2_0_marker. With no
    // building, both ids interpolate as the text null.
    val layerId = "ptr_${siteId}_${buildingId}_${index}$layerSuffix"

    return currentStyle.getLayerAs(layerId)
}
