package com.brabevel.core.geojson

import com.brabevel.core.geometry.Geometry
import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.CppSharedPtr

/**
 * Every property below is fetched from native code on first access and then cached, so later
 * changes on the native side are not seen here.
 */
open class Feature(
        cppSharedPtr: CppSharedPtr
) : LocationAware(cppSharedPtr) {

    /**
     * Unique ID for all [Feature]s.
     */
    val id: String by lazy { this.getFid0(cppSharedPtr) }

    /**
     * EID of this [Feature].
     */
    val eid: String by lazy { this.getEid0(cppSharedPtr) }

    /**
     * String typeCode for the feature type
     */
    val typeCode: String by lazy { getTypeCode0(cppSharedPtr) }

    /**
     * The actual [GeoJson]-[Geometry] of the [Feature]
     */
    val geometry: Geometry? by lazy { getGeometry0(cppSharedPtr) }


    private external fun getFid0(thisPtr: CppSharedPtr): String

    private external fun getTypeCode0(thisPtr: CppSharedPtr): String

    private external fun getEid0(thisPtr: CppSharedPtr): String

    /**
     * The result is nullable; Geofence.contains depends on a null geometry to return false.
     */
    private external fun getGeometry0(thisPtr: CppSharedPtr): Geometry?

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
