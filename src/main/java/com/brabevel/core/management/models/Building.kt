/*
 * Wraps a native building handle. Each property is fetched lazily by a private external function
 * that takes the handle, and the site, the levels and the default level come back as new Site and
 * Level wrappers around the returned handles. Identity is the native internal identifier, which
 * equals, hashCode and hasSameInternalIdentifier all use. Two wrappers of one building therefore
 * compare equal even when their pointers differ.
 */
package com.brabevel.core.management.models

import com.brabevel.core.positioning.model.BoundingBox
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

/**
 * A building of a site, backed by a native shared pointer. Each property is read through JNI on
 * first access and cached for the life of this object.
 */
@JniAccess
class Building(@JvmField val cppSharedPtr: CppSharedPtr) {

    /**
     * Read on first use by equals, hashCode or toString, so the first hash of a Building costs a
     * JNI call.
     */
    val internalIdentifier: Int by lazy {
        getInternalIdentifier0(cppSharedPtr)
    }

    /**
     * The title to show for this building.
     */
    val displayableTitle: String by lazy {
        getTitle0(cppSharedPtr)
    }

    /**
     * Null when native has no site for this building.
     */
    val site: Site? by lazy {
        getSite0(cppSharedPtr)?.let { Site(it) }
    }

    /**
     * In the order native keeps them.
     */
    val levels: List<Level> by lazy {
        // Later reads return the same list. Its Level objects are new wrappers that equal others
        // by index and building.
        getLevels0(cppSharedPtr).map { Level(it) }
    }

    /**
     * The level shown first for this building; null when the building has none.
     */
    val defaultLevel: Level? by lazy {
        getDefaultLevel0(cppSharedPtr)?.let { Level(it) }
    }

    val boundingBox: BoundingBox by lazy {
        getBoundingBox0(cppSharedPtr)
    }

    fun hasSameInternalIdentifier(other: Building?): Boolean {
        return other != null && other.internalIdentifier == internalIdentifier
    }

    /**
     * Two wrappers of the same building are equal, so a building can key a map.
     */
    override fun equals(other: Any?): Boolean {
        return other is Building && hasSameInternalIdentifier(other)
    }

    override fun hashCode(): Int {
        return internalIdentifier
    }

    override fun toString(): String {
        return "Building($internalIdentifier, $displayableTitle)"
    }

    private external fun getInternalIdentifier0(cppBuilding: CppSharedPtr): Int

    private external fun getTitle0(cppBuilding: CppSharedPtr): String

    private external fun getSite0(cppBuilding: CppSharedPtr): CppSharedPtr?

    private external fun getLevels0(cppBuilding: CppSharedPtr): Array<CppSharedPtr>

    private external fun getDefaultLevel0(cppBuilding: CppSharedPtr): CppSharedPtr?

    private external fun getBoundingBox0(cppBuilding: CppSharedPtr): BoundingBox

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
