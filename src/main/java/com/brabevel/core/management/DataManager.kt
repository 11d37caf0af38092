package com.brabevel.core.management

import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.management.models.DataType
import com.brabevel.core.management.models.ErrorMessage
import com.brabevel.core.management.models.Site
import com.brabevel.core.util.JniAccess

/**
 * In the listener callbacks, dataType and errors are nullable, so handlers must check both before
 * use.
 */
interface DataManager : Advertiser<DataManager.Listener> {

    @JniAccess
    interface Listener : PTRListener {
        /**
         * Called when data management starts for the [Site] [site]
         */
        fun onDataManagerStartDataManagementForSite(site: Site, isOnlineData: Boolean)
        /**
         * Called when data management completes all operations for the [Site] [site]
         */
        fun onDataManagerCompleteAllForSite(site: Site, isSuccessful: Boolean, isOnlineData: Boolean, errors: List<ErrorMessage>?)
        /**
         * Called when data management start processing a certain [DataType] [dataType] for the [Site] [site]
         */
        fun onDataManagerBeginProcessingDataForSite(site: Site, dataType: DataType?, isOnlineData: Boolean)
        /**
         * Called when data management ends processing a certain [DataType] [dataType] for the [Site] [site]
         */
        fun onDataManagerEndProcessingDataForSite(site: Site, dataType: DataType?, isOnlineData: Boolean, isSuccessful: Boolean, errors: List<ErrorMessage>?)

        /**
         * Called when data for the [Site] [site] is ready to be used.
         */
        fun onDataManagerReadyForSite(site: Site)
    }

    fun loadDataForSite(site: Site)
    /**
     * The two-argument overload lets the caller decide whether the cache policy applies. The
     * one-argument form leaves that choice to the implementation.
     */
    fun loadDataForSite(site: Site, shouldRespectCachePolicy: Boolean)
    fun isRunning(): Boolean
    fun waitUntilDone()

    /**
     * The site is nullable, so implementations must accept null here.
     */
    fun isSiteContentReady(site: Site?): Boolean

    /**
     * The level identifier is nullable, so implementations must accept a call with no level.
     */
    fun handleMapViewLevelChange(levelInternalIdentifier: Int?)
}
