/*
 * Connects the POI manager interface to a native library: each public query passes the native
 * handle nativeRef and the Site, Building or Level's cppSharedPtr to a private external function,
 * then wraps the returned handle in PoiContainer or Poi. The getPois, getPoisWithName and
 * getPoiByIdentifier paths send a null native result to orDefault along with a fallback object
 * that logs a warning and returns null. The searchPois paths wrap the native handle directly with
 * no fallback. Listener registration and removal are also native, declared as overrides of
 * NativeAdvertiserBase hooks.
 */
package com.brabevel.core.management

import com.brabevel.NativeAdvertiserBase
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.poi.models.PoiContainer
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.orDefault
import java.util.Collections

/**
 * cppPoiManager is handed to NativeAdvertiserBase; the nativeRef used by every method below is not
 * declared in this class.
 */
class PoiManagerImpl(
    cppPoiManager: CppSharedPtr
) : NativeAdvertiserBase<PoiManager.Listener>(cppPoiManager), PoiManager {
    companion object {
        /**
         * Runs during the class's static initialization, so the native library is loaded before
         * any external function here can be called; if loading fails, the class fails to
         * initialize.
         */
        init {
            System.loadLibrary("multiplatform")
        }
    }

    /**
     * Unlike the other native queries, this one identifies the site by its integer
     * internalIdentifier rather than by its native pointer.
     */
    private external fun hasContentForSite0(
        cppPoiManager: CppSharedPtr,
        siteId: Int
    ): Boolean

    /**
     * The get*0 functions return a nullable handle, and a null result is the case that the
     * fallback objects report.
     */
    private external fun getPoisForSite0(
        nativeRef: CppSharedPtr,
        siteCppSharedPtr: CppSharedPtr,
        types: List<String>
    ): CppSharedPtr?

    private external fun getPoisForBuilding0(
        nativeRef: CppSharedPtr,
        buildingCppSharedPtr: CppSharedPtr,
        types: List<String>
    ): CppSharedPtr?

    private external fun getPoisForLevel0(
        nativeRef: CppSharedPtr,
        levelCppSharedPtr: CppSharedPtr,
        types: List<String>
    ): CppSharedPtr?

    private external fun getPoisForSiteWithName0(
        nativeRef: CppSharedPtr,
        siteCppSharedPtr: CppSharedPtr,
        name: String
    ): CppSharedPtr?

    private external fun getPoisForBuildingWithName0(
        nativeRef: CppSharedPtr,
        buildingCppSharedPtr: CppSharedPtr,
        name: String
    ): CppSharedPtr?

    private external fun getPoisForLevelWithName0(
        nativeRef: CppSharedPtr,
        levelCppSharedPtr: CppSharedPtr,
        name: String
    ): CppSharedPtr?

    private external fun getPoisForSiteWithShouldSortByProximity0(
        nativeRef: CppSharedPtr,
        siteCppSharedPtr: CppSharedPtr,
        types: List<String>,
        shouldSortByProximity: Boolean
    ): CppSharedPtr?

    private external fun getPoisForBuildingWithShouldSortByProximity0(
        nativeRef: CppSharedPtr,
        buildingCppSharedPtr: CppSharedPtr,
        types: List<String>,
        shouldSortByProximity: Boolean
    ): CppSharedPtr?

    private external fun getPoisForLevelWithShouldSortByProximity0(
        nativeRef: CppSharedPtr,
        levelCppSharedPtr: CppSharedPtr,
        types: List<String>,
        shouldSortByProximity: Boolean
    ): CppSharedPtr?

    private external fun getPoiWithIdentifier0(
        cppPoiManager: CppSharedPtr,
        siteCppSharedPtr: CppSharedPtr,
        searchString: String
    ): CppSharedPtr?

    private external fun searchPoisInSite0(
        cppPoiManager: CppSharedPtr,
        siteCppSharedPtr: CppSharedPtr,
        searchString: String,
        types: List<String>
    ): CppSharedPtr

    /**
     * Both search functions are declared with a non-null CppSharedPtr return, so searchPois wraps
     * their result without a fallback.
     */
    private external fun searchPoisInBuilding0(
        cppPoiManager: CppSharedPtr,
        buildingCppSharedPtr: CppSharedPtr,
        searchString: String,
        types: List<String>
    ): CppSharedPtr

    /**
     * getAllPoiTypes returns this native-built list as is, with no copying or filtering on the
     * Kotlin side.
     */
    private external fun getAllPoiTypes0(
        nativeRef: CppSharedPtr, siteCppSharedPtr: CppSharedPtr
    ): List<String>

    override fun hasContentForSite(site: Site): Boolean {
        return hasContentForSite0(nativeRef, site.internalIdentifier)
    }

    /**
     * Example: if getPoisForSite0 returns null, ?.let skips the PoiContainer constructor and
     * orDefault receives null plus SitePoisFallback, whose invoke logs a warning and returns null;
     * a non-null handle h becomes PoiContainer(h).
     */
    override fun getPois(site: Site): PoiContainer? =
        getPoisForSite0(nativeRef, site.cppSharedPtr, Collections.emptyList())
            ?.let(::PoiContainer)
            .orDefault(SitePoisFallback)

    /**
     * This overload shares its native entry point and fallback with the one above, which differs
     * only by passing an empty type list.
     */
    override fun getPois(site: Site, types: List<String>): PoiContainer? =
        getPoisForSite0(nativeRef, site.cppSharedPtr, types)
            ?.let(::PoiContainer)
            .orDefault(SitePoisFallback)

    /**
     * The proximity overloads call a separate native function and use their own fallback, so the
     * logged warning names the proximity query.
     */
    override fun getPois(site: Site, types: List<String>, shouldSortByProximity: Boolean): PoiContainer? =
        getPoisForSiteWithShouldSortByProximity0(nativeRef, site.cppSharedPtr, types, shouldSortByProximity)
            ?.let(::PoiContainer)
            .orDefault(SitePoisByProximityFallback)

    /**
     * Follows the same pattern as the site overloads, but passes the Building's handle and uses
     * the Building fallbacks.
     */
    override fun getPois(building: Building): PoiContainer? =
        getPoisForBuilding0(nativeRef, building.cppSharedPtr, Collections.emptyList())
            ?.let(::PoiContainer)
            .orDefault(BuildingPoisFallback)

    override fun getPois(building: Building, types: List<String>): PoiContainer? =
        getPoisForBuilding0(nativeRef, building.cppSharedPtr, types)
            ?.let(::PoiContainer)
            .orDefault(BuildingPoisFallback)

    override fun getPois(building: Building, types: List<String>, shouldSortByProximity: Boolean): PoiContainer? =
        getPoisForBuildingWithShouldSortByProximity0(nativeRef, building.cppSharedPtr, types, shouldSortByProximity)
            ?.let(::PoiContainer)
            .orDefault(BuildingPoisByProximityFallback)

    /**
     * Follows the same pattern again, but passes the Level's handle and uses the Level fallbacks.
     */
    override fun getPois(level: Level): PoiContainer? =
        getPoisForLevel0(nativeRef, level.cppSharedPtr, Collections.emptyList())
            ?.let(::PoiContainer)
            .orDefault(LevelPoisFallback)

    override fun getPois(level: Level, types: List<String>): PoiContainer? =
        getPoisForLevel0(nativeRef, level.cppSharedPtr, types)
            ?.let(::PoiContainer)
            .orDefault(LevelPoisFallback)

    override fun getPois(level: Level, types: List<String>, shouldSortByProximity: Boolean): PoiContainer? =
        getPoisForLevelWithShouldSortByProximity0(nativeRef, level.cppSharedPtr, types, shouldSortByProximity)
            ?.let(::PoiContainer)
            .orDefault(LevelPoisByProximityFallback)

    /**
     * Name lookups pass the name string to native code unchanged, and each scope uses its own
     * fallback.
     */
    override fun getPoisWithName(site: Site, name: String): PoiContainer? =
        getPoisForSiteWithName0(nativeRef, site.cppSharedPtr, name)
            ?.let(::PoiContainer)
            .orDefault(SitePoisByNameFallback)

    override fun getPoisWithName(building: Building, name: String): PoiContainer? =
        getPoisForBuildingWithName0(nativeRef, building.cppSharedPtr, name)
            ?.let(::PoiContainer)
            .orDefault(BuildingPoisByNameFallback)

    override fun getPoisWithName(level: Level, name: String): PoiContainer? =
        getPoisForLevelWithName0(nativeRef, level.cppSharedPtr, name)
            ?.let(::PoiContainer)
            .orDefault(LevelPoisByNameFallback)

    /**
     * A new PoiByIdentifierFallback is built on every call, even when the lookup succeeds, so that
     * its warning can include this query's site and identifier; a found handle is wrapped in Poi,
     * not PoiContainer.
     */
    override fun getPoiByIdentifier(site: Site, poiIdentifier: String): Poi? =
        getPoiWithIdentifier0(nativeRef, site.cppSharedPtr, poiIdentifier)
            ?.let(::Poi)
            .orDefault(PoiByIdentifierFallback(site, poiIdentifier))

    /**
     * No orDefault here: the native search handle is wrapped directly, matching the non-null
     * return type.
     */
    override fun searchPois(site: Site, searchString: String): PoiContainer =
        PoiContainer(searchPoisInSite0(nativeRef, site.cppSharedPtr, searchString, Collections.emptyList()))

    override fun searchPois(site: Site, searchString: String, types: List<String>): PoiContainer =
        PoiContainer(searchPoisInSite0(nativeRef, site.cppSharedPtr, searchString, types))

    override fun searchPois(building: Building, searchString: String): PoiContainer =
        PoiContainer(searchPoisInBuilding0(nativeRef, building.cppSharedPtr, searchString, Collections.emptyList()))

    override fun searchPois(building: Building, searchString: String, types: List<String>): PoiContainer =
        PoiContainer(searchPoisInBuilding0(nativeRef, building.cppSharedPtr, searchString, types))

    override fun getAllPoiTypes(site: Site): List<String> {
        return getAllPoiTypes0(nativeRef, site.cppSharedPtr)
    }

    /**
     * Both listener hooks are native: registerNativeListener returns a CppSharedPtr, and
     * removeListener0 takes one as listenerWrapper.
     */
    protected external override fun registerNativeListener(
        nativeRef: CppSharedPtr,
        listener: PoiManager.Listener
    ): CppSharedPtr

    protected external override fun removeListener0(
        nativeRef: CppSharedPtr,
        listenerWrapper: CppSharedPtr
    )
}
