package com.brabevel.core.map.models

/**
 * How strongly a building is seen on the map, strongest first.
 */
enum class PTRDetectionStrength {
    /** The building fills at least half of the map view. */
    High,

    /** At least half of the building is in the map view. */
    Medium,

    /** Less of the building is seen. */
    Low
}
