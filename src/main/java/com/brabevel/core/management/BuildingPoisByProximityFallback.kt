/*
 * Fallback for a building proximity query whose native result was null: logs a warning through
 * Plog, then returns null as the result.
 */
package com.brabevel.core.management

import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.PoiContainer

internal object BuildingPoisByProximityFallback : () -> PoiContainer? {
    override fun invoke(): PoiContainer? {
        Plog.w("getPois(building, type, shouldSortByProximity) returned null")
        return null
    }
}
