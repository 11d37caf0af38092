/*
 * Fallback for a site POI query whose native result was null: logs a warning, then returns null.
 */
package com.brabevel.core.management

import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.PoiContainer

internal object SitePoisFallback : () -> PoiContainer? {
    override fun invoke(): PoiContainer? {
        Plog.w("getSitesForSite(Site) returned null")
        return null
    }
}
