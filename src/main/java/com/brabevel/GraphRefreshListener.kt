/*
 * Carries one navigation request and replays it through PoiNavigator.navigateToPoi each time
 * GraphManager reports a changed graph.
 */
package com.brabevel

import com.brabevel.core.graph.GraphManager
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.poi.models.Poi

/**
 * Whenever the path graph changes for any site, navigation to the same POI is repeated with the
 * same animate flag.
 */
internal class GraphRefreshListener internal constructor(
    private val owner: PoiNavigator,
    private val fragment: PTRMapWidgetFragment,
    private val poi: Poi,
    private val animate: Boolean,
) : GraphManager.Listener {

    override fun onGraphManagerChangedGraphForSite(site: Site) {
        // The site argument is not consulted; the stored fragment, poi and animate values are
        // reused unchanged.
        owner.navigateToPoi(fragment, poi, animate)
    }
}
