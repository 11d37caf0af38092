/*
 * Represents a circle as a GeoPoint subclass backed by a native object. The public constructor
 * first builds the native circle through createFromLatLonRadius and then hands its pointer to the
 * internal constructor. Center and radius are read from native code on first access and then
 * cached by lazy.
 */
package com.brabevel.core.geometry

import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

@JniAccess
class GeoCircle internal constructor(
        geoCircleCppSharedPtr: CppSharedPtr
) : GeoPoint(geoCircleCppSharedPtr) {

    /**
     * For example, GeoCircle(1.0, 2.0, 50.0) passes 1.0, 2.0 and 50.0 to createGeoCircle0 and
     * wraps the pointer it returns.
     */
    constructor(
            lat: Double,
            lon: Double,
            radius: Double
    ) : this(createFromLatLonRadius(lat, lon, radius))

    /**
     * Center point of this [GeoCircle].
     */
    val center: GeoPoint? by lazy { getCenter0(cppSharedPtr) }

    /**
     * Physical radius of this [GeoCircle].
     */
    val radius: Double by lazy { getRadius0(cppSharedPtr) }

    companion object {

        init {
            System.loadLibrary("multiplatform")
        }

        @JvmStatic
        private external fun createGeoCircle0(lat: Double, lon: Double, radius: Double): CppSharedPtr

        internal fun createFromLatLonRadius(lat: Double, lon: Double, radius: Double): CppSharedPtr {
            return createGeoCircle0(lat, lon, radius)
        }

    }

    private external fun getRadius0(geoCircleCppSharedPtr: CppSharedPtr): Double
    private external fun getCenter0(geoCircleCppSharedPtr: CppSharedPtr): GeoPoint

}
