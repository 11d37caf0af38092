/*
 * Defines POI lookup at site, building or level scope, with optional type filters and proximity
 * sorting, plus lookup by name or identifier and free-text search. Listeners hear when a site's
 * POIs change. Lookups return nullable results, while searchPois and getAllPoiTypes return
 * non-null values.
 */
package com.brabevel.core.management

import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.poi.models.PoiContainer

interface PoiManager : Advertiser<PoiManager.Listener> {

    interface Listener : PTRListener {
        /**
         * Called when POIs have been loaded, changed, or removed
         * for the [Site] [site]
         */
        fun onPoiManagerChangedPoisForSite(site: Site)
    }

    fun hasContentForSite(site: Site): Boolean

    /**
     * Each scope has three overloads, adding flagPoiTypes and then shouldSortByProximity; the
     * values used when a parameter is omitted are set by the implementation.
     */
    fun getPois(site: Site): PoiContainer?
    fun getPois(site: Site, flagPoiTypes: List<String>): PoiContainer?
    fun getPois(site: Site, flagPoiTypes: List<String>, shouldSortByProximity: Boolean): PoiContainer?

    fun getPois(building: Building): PoiContainer?
    fun getPois(building: Building, flagPoiTypes: List<String>): PoiContainer?
    fun getPois(building: Building, flagPoiTypes: List<String>, shouldSortByProximity: Boolean): PoiContainer?

    fun getPois(level: Level): PoiContainer?
    fun getPois(level: Level, flagPoiTypes: List<String>): PoiContainer?
    fun getPois(level: Level, flagPoiTypes: List<String>, shouldSortByProximity: Boolean): PoiContainer?

    fun getPoisWithName(site: Site, poiName: String): PoiContainer?
    fun getPoisWithName(building: Building, poiName: String): PoiContainer?
    fun getPoisWithName(level: Level, poiName: String): PoiContainer?

    fun getPoiByIdentifier(site: Site, poiIdentifier: String): Poi?

    fun searchPois(site: Site, query: String): PoiContainer
    /**
     * Search covers site and building scope only, with an optional type filter but no proximity
     * sort.
     */
    fun searchPois(site: Site, query: String, flagPoiTypes: List<String>): PoiContainer
    fun searchPois(building: Building, query: String): PoiContainer
    fun searchPois(building: Building, query: String, flagPoiTypes: List<String>): PoiContainer

    fun getAllPoiTypes(site: Site): List<String>
}
