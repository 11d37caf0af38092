package com.brabevel.core.geofence

import com.brabevel.core.geojson.Feature
import com.brabevel.core.geometry.GeoCircle
import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

@JniAccess
class Geofence(cppSharedPtr: CppSharedPtr) : Feature(cppSharedPtr) {

    /** Geofence name **/
    val name: String by lazy { getTitle0(cppSharedPtr) }

    /** Enclosing circle of the geofence geometry */
    val enclosingCircle: GeoCircle? by lazy { geometry?.enclosingCircle }


    private external fun getTitle0(nativeRef: CppSharedPtr): String

    /**
     * Checks whether the given [point] is contained by the geometry of the geofence.
     */
    operator fun contains(point: GeoPoint): Boolean {
        // A null geometry exits through the elvis operator, so a geofence without geometry never
        // contains any point.
        if (geometry?.isInside(point) ?: return false) {
            return true
        }
        return false
    }

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }


}
