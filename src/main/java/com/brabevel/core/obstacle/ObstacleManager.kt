/*
 * Declares a check for whether a site has obstacle content, plus a listener, registered through
 * Advertiser, that is told which site's obstacles changed.
 */
package com.brabevel.core.obstacle

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.management.models.Site
import com.brabevel.core.util.JniAccess

/**
 * Tells whether a site's obstacles are loaded, and when they change.
 */
interface ObstacleManager : Advertiser<ObstacleManager.Listener> {

    fun hasContentForSite(site: Site): Boolean

    @JniAccess
    interface Listener : PTRListener {
        fun onObstacleManagerChangedObstaclesForSite(site: Site)
    }
}
