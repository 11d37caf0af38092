/*
 * Wraps one native direction handle, the element type of Path.directions, and exposes its type,
 * node type code, instruction, distance and duration. Every property is a synchronized lazy.
 * Concurrent first reads therefore call the native getter once, and the value stays fixed for this
 * wrapper even if the native object changes later.
 */
package com.brabevel.core.pathfinding.model

import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

/**
 * One step of a path, backed by a native shared pointer. Each property is read through JNI on
 * first access and cached for the life of this object.
 */
@JniAccess
class PathDirection(private val cppSharedPtr: CppSharedPtr) {

    val directionType: PathDirectionType by lazy {
        getDirectionType0(cppSharedPtr)
    }

    /**
     * Type code of the graph node at this step, e.g. "lift-node"; see [GraphNodeConverter].
     */
    val nodeTypeCode: String by lazy {
        getNodeTypeCode0(cppSharedPtr)
    }

    /**
     * The instruction to show for this step.
     */
    val message: String by lazy {
        getMessage0(cppSharedPtr)
    }

    val distanceInMeters: Float by lazy {
        getDistanceInMeters0(cppSharedPtr)
    }

    val durationInSeconds: Float by lazy {
        getDurationInSeconds0(cppSharedPtr)
    }

    private external fun getDirectionType0(cppSharedPtr: CppSharedPtr): PathDirectionType

    private external fun getNodeTypeCode0(cppSharedPtr: CppSharedPtr): String

    private external fun getMessage0(cppSharedPtr: CppSharedPtr): String

    private external fun getDistanceInMeters0(cppSharedPtr: CppSharedPtr): Float

    private external fun getDurationInSeconds0(cppSharedPtr: CppSharedPtr): Float

    /**
     * Loads the native library when the class is initialized, before any external getter can be
     * called.
     */
    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
