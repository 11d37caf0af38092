/*
 * Wraps a native path handle and exposes its nodes, directions, travel time and reached
 * destination as lazy properties. Each property calls its private external getter with the same
 * handle. Kotlin's default lazy is synchronized, so concurrent first reads still make only one
 * native call, and later reads return the cached value.
 */
package com.brabevel.core.pathfinding.model

import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

/**
 * A calculated path, backed by a native shared pointer. Each native getter runs at most once per
 * instance, on first read.
 */
@JniAccess
class Path(private val cppSharedPtr: CppSharedPtr) {

    /**
     * The nodes from the start to the destination.
     */
    val nodes: List<PathNode> by lazy {
        getNodes0(cppSharedPtr)
    }

    val directions: List<PathDirection> by lazy {
        getDirections0(cppSharedPtr)
    }

    /**
     * Estimated walking time in seconds.
     */
    val travelTime: Double by lazy {
        getTravelTime0(cppSharedPtr)
    }

    /**
     * The destination the path reaches, out of those it was calculated for.
     */
    val destination: LocationAware? by lazy {
        getDestination0(cppSharedPtr)
    }

    private external fun getNodes0(cppSharedPtr: CppSharedPtr): List<PathNode>

    private external fun getDirections0(cppSharedPtr: CppSharedPtr): List<PathDirection>

    private external fun getTravelTime0(cppSharedPtr: CppSharedPtr): Double

    private external fun getDestination0(cppSharedPtr: CppSharedPtr): LocationAware?

    companion object {
        // A companion's init block runs when the enclosing class is initialized, so the library is
        // loaded before any lazy property can reach an external getter.
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
