/*
 * Two drawing modes for a POI: plain or highlighted.
 */
package com.brabevel.core.map.models

/**
 * How a POI is drawn on the map.
 */
enum class PoiDisplayState {
    NORMAL,
    HIGHLIGHTED
}
