/*
 * Caches map bounds for every site and building the site manager knows about, and rebuilds the
 * cache whenever site data or configuration changes. It also reports the area currently visible in
 * a weakly held map fragment. On construction it registers as a listener and fills the cache
 * immediately.
 */
package com.brabevel

import com.brabevel.core.management.ConfigurationManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRMapViewBounds
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.site.SiteManager
import java.lang.ref.WeakReference

class MapBoundsTracker(private val mapFragment: WeakReference<PTRMapFragment>) : SiteManager.Listener, ConfigurationManager.Listener
{
    // Only entries whose bounds could be computed are stored, so a site or building with null
    // bounds is simply absent.
    val buildingBounds = HashMap<Building, PTRMapViewBounds>()
    val siteBounds = HashMap<Site, PTRMapViewBounds>()
    var outdoorBuilding: Building? = null
        private set

    init {
        Pointr.getPointr()?.configurationManager?.addListener(this)
        Pointr.getPointr()?.siteManager?.addListener(this)
        refreshBounds()
    }

    // Synchronized so that two rebuilds started by separate callbacks cannot interleave their
    // clear and fill steps.
    @Synchronized
    fun refreshBounds()
    {
        outdoorBuilding = Pointr.getPointr()?.siteManager?.outdoorBuilding
        siteBounds.clear()
        buildingBounds.clear()
        Pointr.getPointr()?.siteManager?.sites?.forEach { site ->
            PTRMapViewBounds.ofSite(site)?.let { siteBounds[site] = it }
            site.buildings.forEach { building ->
                PTRMapViewBounds.ofBuilding(building)?.let { buildingBounds[building] = it }
            }
        }
    }

    val visibleBounds: PTRMapViewBounds?
        get() {
            // Returns null if the fragment has been collected, has no map yet, or the visible
            // region is unavailable.
            val mapBoxProjection = mapFragment.get()?.mapBoxMap?.get()?.projection ?: return null
            val mapBBox = mapBoxProjection.getVisibleRegion(false)?.latLngBounds ?: return null
            return PTRMapViewBounds.ofLatLngBounds(mapBBox)
        }

    override fun onSiteManagerDataChanged() {
        refreshBounds()
    }

    override fun onConfigurationUpdate() {
        refreshBounds()
    }
}
