/*
 * Interface through which callers ask whether a site's graph content is present, and subscribe
 * listeners that are told which site's graph changed.
 */
package com.brabevel.core.graph

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.management.models.Site
import com.brabevel.core.util.JniAccess

/**
 * Tells whether a site's path graph is loaded, and when it changes.
 */
interface GraphManager : Advertiser<GraphManager.Listener> {

    fun hasContentForSite(site: Site): Boolean

    @JniAccess
    interface Listener : PTRListener {
        fun onGraphManagerChangedGraphForSite(site: Site)
    }
}
