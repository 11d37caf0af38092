/*
 * Reacts to obstacle changes on any site by asking its PoiNavigator owner to navigate again to the
 * stored POI, with the stored fragment and animation flag.
 */
package com.brabevel

import com.brabevel.core.management.models.Site
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.obstacle.ObstacleManager
import com.brabevel.core.poi.models.Poi

internal class ObstacleRefreshListener internal constructor(
    private val owner: PoiNavigator,
    private val fragment: PTRMapWidgetFragment,
    private val poi: Poi,
    private val animate: Boolean,
) : ObstacleManager.Listener {

    override fun onObstacleManagerChangedObstaclesForSite(site: Site) {
        owner.navigateToPoi(fragment, poi, animate)
    }
}
