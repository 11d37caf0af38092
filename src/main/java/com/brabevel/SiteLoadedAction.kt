/*
 * Invoking the action posts a main-thread job that hands the site to the fragment's search
 * fragment, if one exists when the job runs.
 */
package com.brabevel

import com.brabevel.core.management.models.Site
import com.brabevel.core.map.views.PTRMapWidgetFragment

internal class SiteLoadedAction(private val fragment: PTRMapWidgetFragment, private val site: Site) : () -> Unit {

    fun postSiteLoaded() {
        // The fragment stays strongly referenced until this job runs.
        fragment.executor.postToMainThread {
            notifySiteLoaded(fragment, site)
        }
    }

    companion object {
        private fun notifySiteLoaded(fragment: PTRMapWidgetFragment, site: Site) {
            fragment.searchFragment?.onSiteLoaded(site)
        }
    }

    override fun invoke() = postSiteLoaded()
}
