/*
 * Exposes the polygons of a native multipolygon, fetched once on first access and cached; a null
 * from native code stays null.
 */
package com.brabevel.core.geometry

import com.brabevel.core.util.CppSharedPtr

class GeoMultiPolygon internal constructor(
        geoPolyCppSharedPtr: CppSharedPtr
) : Geometry(geoPolyCppSharedPtr) {

    /**
     * this [GeoPolygon] collection.
     */
    val polygons: ArrayList<GeoPolygon>? by lazy { getPolygons0(cppSharedPtr) }

    private external fun getPolygons0(cppSharedPtr: CppSharedPtr): ArrayList<GeoPolygon>?

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }

}
