/*
 * Wraps a native level handle with a lazily read index, title and building. Equality combines the
 * index with the building's internal identifier. Hashing or comparing a Level therefore makes JNI
 * calls for its index and for its building's identifier on first use.
 */
package com.brabevel.core.management.models

import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

/**
 * A level (floor) of a building, backed by a native shared pointer. Each property is read through
 * JNI on first access and cached for the life of this object.
 */
@JniAccess
class Level(@JvmField val cppSharedPtr: CppSharedPtr) {

    /**
     * The floor number within the building; the map filters its layers by it.
     */
    val index: Int by lazy {
        getIndex0(cppSharedPtr)
    }

    val title: String by lazy {
        getTitle0(cppSharedPtr)
    }

    /**
     * Null when native has no building for this level.
     */
    val building: Building? by lazy {
        getBuilding0(cppSharedPtr)?.let { Building(it) }
    }

    /**
     * A level is known by its index within its building, so two wrappers of the same level are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        // A level without a building equals any other level without a building that has the same
        // index, since null == null.
        return other is Level && other.index == index &&
                other.building?.internalIdentifier == building?.internalIdentifier
    }

    override fun hashCode(): Int {
        // Example: building id 7 and index 2 give 31*7+2 = 219. No building counts as 0, so index
        // 2 alone hashes to 2.
        return 31 * (building?.internalIdentifier ?: 0) + index
    }

    override fun toString(): String {
        return "Level($index, $title)"
    }

    private external fun getIndex0(cppLevel: CppSharedPtr): Int

    private external fun getTitle0(cppLevel: CppSharedPtr): String

    private external fun getBuilding0(cppLevel: CppSharedPtr): CppSharedPtr?

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
