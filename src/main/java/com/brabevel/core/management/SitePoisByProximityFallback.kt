/*
 * Fallback for a site proximity query whose native result was null: logs a warning through Plog,
 * then returns null as the result.
 */
package com.brabevel.core.management

import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.PoiContainer

internal object SitePoisByProximityFallback : () -> PoiContainer? {
    override fun invoke(): PoiContainer? {
        Plog.w("getPois(site, type, shouldSortByProximity) returned null")
        return null
    }
}
