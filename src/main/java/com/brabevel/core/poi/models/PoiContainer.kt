/*
 * Holds an optional native container of points and groups, and exposes them as Poi and PoiGroup
 * wrappers built lazily from native pointer lists. Public constructors take an existing pointer,
 * or ask native code to build a container around one group or one Poi. With no pointer, or with a
 * null native list, the list is empty and copy is null.
 */
package com.brabevel.core.poi.models

import com.brabevel.core.util.CppSharedPtr

class PoiContainer private constructor() {

    /**
     * Every pointer in the native list becomes a new Poi wrapper, and the result is kept after the
     * first read.
     */
    val poiList: List<Poi> by lazy {
        cppPoiContainer?.run {
            getPoiList0(this)?.map { Poi(it) }
        } ?: emptyList()
    }

    val poiGroupList by lazy {
        cppPoiContainer?.run {
            getPoiGroupList0(this)?.map { PoiGroup(it) }
        } ?: emptyList()
    }

    /**
     * The new container shares this pointer, but it builds its own lazy lists.
     */
    val copy by lazy {
        cppPoiContainer?.let {
            PoiContainer(it)
        }
    }

    private external fun getPoiList0(cppPoiContainer: CppSharedPtr): List<CppSharedPtr>?

    private external fun getPoiGroupList0(cppPoiContainer: CppSharedPtr): List<CppSharedPtr>?

    private var cppPoiContainer: CppSharedPtr? = null

    constructor(cppPoiContainer: CppSharedPtr) : this() {
        this.cppPoiContainer = cppPoiContainer
    }

    constructor(poiGroup: PoiGroup) : this() {
        this.cppPoiContainer = createPoiContainerFromPoiGroup0(poiGroup.cppPoiGroup)
    }

    constructor(poi: Poi) : this() {
        this.cppPoiContainer = createPoiContainerFromPoi0(poi.cppSharedPtr)
    }

    private external fun createPoiContainerFromPoiGroup0(cppGroupedPoi: CppSharedPtr): CppSharedPtr

    private external fun createPoiContainerFromPoi0(cppPoi: CppSharedPtr): CppSharedPtr

    /**
     * Reading this forces both lazy lists to load.
     */
    override fun toString(): String {
        return "{PoiList = ${poiList.joinToString()},\nPoiGroupList = ${poiGroupList.joinToString()}}"
    }

    companion object PoiContainerCompanion {

        init {
            System.loadLibrary("multiplatform")
        }
    }
}
