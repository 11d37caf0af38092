/*
 * Declares lookups of sites and buildings by an Int internal identifier or a String external
 * identifier, beacons per site, building and level, and an outdoor building. Implementers also
 * advertise to Listener objects.
 */
package com.brabevel.core.site

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.MappedBeacon
import com.brabevel.core.management.models.Site
import com.brabevel.core.util.JniAccess

interface SiteManager : Advertiser<SiteManager.Listener> {

    val sites: Set<Site>

    // region [Get Building] Method group
    fun getBuilding(buildingInternalIdentifier: Int): Building?

    fun getBuilding(buildingExternalIdentifier: String): Building?
    // endregion

    // region [Get Site] Method group
    fun getSite(siteInternalIdentifier: Int): Site?

    fun getSite(siteExternalIdentifier: String): Site?
    // endregion

    fun getMappedBeacons(siteId: Int, buildingId: Int, levelId: Int): Set<MappedBeacon>?


    val outdoorBuilding: Building?

    interface Listener : PTRListener {

        // Takes no arguments, so a listener must query the manager again to learn the new data.
        @JniAccess
        fun onSiteManagerDataChanged()
    }
}
