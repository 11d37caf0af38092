/*
 * Fallback for an identifier lookup that found no POI: it keeps the site and identifier it was
 * built with, so the logged warning names the failed query, and returns null.
 */
package com.brabevel.core.management

import com.brabevel.core.management.models.Site
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.Poi

internal class PoiByIdentifierFallback(
    private val site: Site,
    private val poiIdentifier: String
) : () -> Poi? {
    override fun invoke(): Poi? {
        Plog.w("Can't find poi for query[siteId = $site and poiIdentifier=$poiIdentifier]")
        return null
    }
}
