package com.brabevel.core.geometry

import com.brabevel.core.util.CppSharedPtr

class GeoPolygon internal constructor(
        geoPolyCppSharedPtr: CppSharedPtr
) : Geometry(geoPolyCppSharedPtr) {

    /**
     * Outer shape of this [GeoPolygon].
     */
    val outer: ArrayList<GeoPoint>? by lazy { getOuter0(cppSharedPtr) }

    /**
     * Inners of this [GeoPolygon], also known as holes in the geometry.
     */
    val inners: ArrayList<ArrayList<GeoPoint>>? by lazy { getInners0(cppSharedPtr) }

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }

    /**
     * outer is the boundary ring and each list in inners is one hole. Either may be null, and both
     * are cached after the first read.
     */
    private external fun getOuter0(cppSharedPtr: CppSharedPtr): ArrayList<GeoPoint>?

    private external fun getInners0(cppSharedPtr: CppSharedPtr): ArrayList<ArrayList<GeoPoint>>?

}
