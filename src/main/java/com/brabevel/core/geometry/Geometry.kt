package com.brabevel.core.geometry

import com.brabevel.core.util.CppSharedPtr
import kotlin.jvm.JvmField

/**
 * Base class of geometries backed by a native object.
 */
public abstract class Geometry constructor(@JvmField val cppSharedPtr: CppSharedPtr) {

    companion object {
        init {
            // Each geometry class loads the same library; repeated loadLibrary calls for one
            // library are ignored by the JVM.
            System.loadLibrary("multiplatform")
        }
    }

    /**
     * [GeometryType] of this [Geometry] object
     */
    val type: GeometryType? by lazy { getType0(cppSharedPtr) }

    /**
     * Enclosing [GeoCircle] of this [Geometry] object
     */
    val enclosingCircle: GeoCircle? by lazy { getEnclosingCircle0(cppSharedPtr) }


    /**
     * In both inside checks the location handle comes first and the geometry handle comes last.
     */
    private external fun getIsInside0(locationPtr: CppSharedPtr, tolerancePercent: Double, geometryPtr: CppSharedPtr): Boolean
    private external fun getIsInside1(location: CppSharedPtr, geoCircleCppSharedPtr: CppSharedPtr): Boolean
    private external fun getType0(geometryPtr: CppSharedPtr): GeometryType
    private external fun getEnclosingCircle0(geometryPtr: CppSharedPtr): GeoCircle

    /**
     * Checks whether a given [location] is within this [Geometry] object, extended by a percentage value.
     */
    fun isInside(location: GeoPoint, tolerancePercent: Double): Boolean {
        return getIsInside0(location.cppSharedPtr, tolerancePercent, cppSharedPtr)
    }

    /**
     * Checks whether a given [location] is within this [Geometry] object.
     */
    fun isInside(location: GeoPoint): Boolean {
        // No tolerance applies here; this calls a separate native function rather than the
        // tolerance overload with zero.
        return getIsInside1(location.cppSharedPtr, cppSharedPtr)
    }
}
