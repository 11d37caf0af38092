/*
 * Fallback for a building name query whose native result was null: logs a warning through Plog,
 * then returns null.
 */
package com.brabevel.core.management

import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.PoiContainer

internal object BuildingPoisByNameFallback : () -> PoiContainer? {
    override fun invoke(): PoiContainer? {
        Plog.w("getPoisWithName(Building) returned null")
        return null
    }
}
