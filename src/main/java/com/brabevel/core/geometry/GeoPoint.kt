/*
 * Wraps a native latitude/longitude point that also serves as the base class for GeoCircle. Points
 * are created in native code through createFromLatLon, and lat and lon are fetched lazily and
 * cached. distanceTo hands both native pointers to native code, so the unit of the result comes
 * from that code.
 */
package com.brabevel.core.geometry

import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

@JniAccess
open class GeoPoint internal constructor(
        cppSharedPtr: CppSharedPtr
) : Geometry(cppSharedPtr) {

    /**
     * Latitude of this [GeoPoint].
     */
    val lat: Double by lazy { getLat0(cppSharedPtr) }

    /**
     * Longitude of this [GeoPoint].
     */
    val lon: Double by lazy { getLon0(cppSharedPtr) }

    constructor(lat: Double, lon: Double) : this(createFromLatLon(lat, lon))

    companion object {

        init {
            System.loadLibrary("multiplatform")
        }

        @JvmStatic
        private external fun createGeoPoint0(lat: Double, lon: Double): CppSharedPtr

        internal fun createFromLatLon(lat: Double, lon: Double): CppSharedPtr {
            return createGeoPoint0(lat, lon)
        }

    }

    private external fun distanceTo0(pointCppSharedPtr: CppSharedPtr, thisCppSharedPtr: CppSharedPtr): Double
    private external fun getLat0(thisCppSharedPtr: CppSharedPtr): Double
    private external fun getLon0(thisCppSharedPtr: CppSharedPtr): Double

    /**
     * Calculates the distance between this [GeoPoint] and the given [point].
     */
    fun distanceTo(point: GeoPoint): Double {
        // Argument order matters here: the other point's pointer goes first and this point's
        // pointer second.
        return distanceTo0(point.cppSharedPtr, cppSharedPtr)
    }

}
