/*
 * Implements SiteManager by forwarding each query to an external function through the nativeRef
 * handle inherited from NativeAdvertiserBase. Each returned CppSharedPtr is wrapped in a Site,
 * Building or MappedBeacon. Single lookups that get null log a warning through Plog and return
 * null. sites falls back to an empty set instead, and getMappedBeacons passes null through
 * silently. outdoorBuilding reads an identifier from the global Pointr configuration and feeds it
 * to the internal building lookup.
 */
package com.brabevel.core.site

import com.brabevel.NativeAdvertiserBase
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.MappedBeacon
import com.brabevel.core.management.models.Site
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.positioning.model.PositioningTypes
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.orDefault

class SiteManagerImpl(cppSharedPtr: CppSharedPtr) : NativeAdvertiserBase<SiteManager.Listener>(cppSharedPtr), SiteManager {

    companion object {
        init {
            // Runs once when the class is first initialised, so the library is loaded before any
            // external function below is called.
            System.loadLibrary("multiplatform")
        }
    }

    override fun getBuilding(buildingInternalIdentifier: Int): Building? {
        // The onNull branch is reached only when the native lookup gave null; it logs the
        // identifier and still yields null, so callers see null for unknown ids.
        return getBuildingFromInternalIdentifier0(nativeRef, buildingInternalIdentifier)?.let { Building(it) }
            .orDefault(
                onNull = {
                    Plog.w("No building associated with internal identifier: $buildingInternalIdentifier was found. Returning null")
                    null
                }
            )
    }

    override fun getBuilding(buildingExternalIdentifier: String): Building? {
        return getBuildingFromExternalIdentifier0(nativeRef, buildingExternalIdentifier)?.let { Building(it) }
            .orDefault(
                onNull = {
                    Plog.w("No building associated with external identifier: $buildingExternalIdentifier was found. Returning null.")
                    null
                }
            )
    }

    override fun getSite(siteInternalIdentifier: Int): Site? {
        return getSiteFromInternalIdentifier0(nativeRef, siteInternalIdentifier)?.let {
            Site(it)
        }.orDefault(
            onNull = {
                Plog.w("No site associated with internal identifier: $siteInternalIdentifier was found. Returning null.")
                null
            }
        )
    }

    override fun getSite(siteExternalIdentifier: String): Site? {
        return getSiteFromExternalIdentifier0(nativeRef, siteExternalIdentifier)?.let {
            Site(it)
        }.orDefault(
            onNull = {
                Plog.w("No site associated with external identifier: $siteExternalIdentifier was found. Returning null")
                null
            }
        )
    }

    override val sites: Set<Site>
        get() {
            // A null array gives an empty set after a warning. An empty array maps to an empty set
            // with no warning, and the !! then sees a non-null set.
            return getSites0(nativeRef)?.map { Site(it) }?.toSet().orDefault {
                Plog.w("No sites available. Returning empty set")
                emptySet()
            }!!
        }

    /**
     * Unlike the other lookups, null from native code is returned as is, with no warning, so
     * callers must handle null as well as an empty set.
     */
    override fun getMappedBeacons(siteId: Int, buildingId: Int, levelId: Int) =
        getMappedBeacons0(nativeRef, siteId, buildingId, levelId)?.map { MappedBeacon(it) }?.toSet()

    override val outdoorBuilding: Building?
        get() {
            // Any null along this chain, such as Pointr.pointr being unset, skips the block and
            // ends at return null.
            Pointr.pointr?.configurationManager?.globalConfiguration?.positionManagerConfiguration?.let {
                val outdoorFacilityInternalIdentifier = it.outdoorFacilityInternalIdentifier
                // INVALID_INTEGER means no outdoor facility is configured. Only another value is
                // looked up, and that lookup may still log and return null.
                if (PositioningTypes.INVALID_INTEGER != outdoorFacilityInternalIdentifier) {
                    return getBuilding(outdoorFacilityInternalIdentifier)
                }
            }
            return null
        }

    /**
     * The CppSharedPtr returned on registration is the same type that removeListener0 takes as
     * listenerWrapper.
     */
    protected external override fun registerNativeListener(nativeRef: CppSharedPtr, listener: SiteManager.Listener): CppSharedPtr

    protected external override fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)

    external fun getSiteFromInternalIdentifier0(cppSharedPtr: CppSharedPtr, siteInternalIdentifier: Int): CppSharedPtr?

    external fun getSiteFromExternalIdentifier0(cppSharedPtr: CppSharedPtr, siteExternalIdentifier: String): CppSharedPtr?

    external fun getBuildingFromExternalIdentifier0(cppSharedPtr: CppSharedPtr, buildingExternalIdentifier: String): CppSharedPtr?

    external fun getBuildingFromInternalIdentifier0(cppSharedPtr: CppSharedPtr, buildingInternalIdentifier: Int): CppSharedPtr?

    external fun getSites0(cppSharedPtr: CppSharedPtr): Array<CppSharedPtr>?

    external fun getMappedBeacons0(cppSharedPtr: CppSharedPtr, siteId: Int, facilityId: Int, level: Int): Array<CppSharedPtr>?
}
