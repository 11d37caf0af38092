package com.brabevel.core.map.models

import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer

/**
 * The style layers that draw one level: its POI areas, its fixtures, its markers (always present)
 * and its selected markers.
 */
internal class MapboxLevel(
    val poiLayer: FillLayer?,
    val fixtureLayer: FillExtrusionLayer?,
    val symbolLayer: SymbolLayer,
    val selectedSymbolLayer: SymbolLayer?
)
