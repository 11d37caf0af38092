/*
 * Wraps a native site handle so Kotlin code can read its identifier, title, buildings and bounds,
 * and compare sites. Each lazy property calls its private external getter with the stored pointer
 * at most once. Equality and hashing both go through the internal identifier, so the first
 * comparison or hash also triggers a JNI read. The companion loads the native library when the
 * class is initialised, before any external getter can run.
 */
package com.brabevel.core.management.models

import com.brabevel.core.positioning.model.BoundingBox
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

/**
 * A site (a campus of buildings), backed by a native shared pointer. Each property is read through
 * JNI on first access and cached for the life of this object.
 */
@JniAccess
class Site(@JvmField val cppSharedPtr: CppSharedPtr) {

    val internalIdentifier: Int by lazy {
        getInternalIdentifier0(cppSharedPtr)
    }

    val title: String by lazy {
        getTitle0(cppSharedPtr)
    }

    val buildings: List<Building> by lazy {
        // Each native handle in the returned array is wrapped in a new Building; the list is built
        // once per Site instance.
        getBuildings0(cppSharedPtr).map { Building(it) }
    }

    /**
     * Null when the site has no geometry.
     */
    val boundingBox: BoundingBox? by lazy {
        getBoundingBox0(cppSharedPtr)
    }

    fun hasSameInternalIdentifier(other: Site?): Boolean {
        // Null never matches. Two wrappers match when their identifiers agree, even if they hold
        // different pointers.
        return other != null && other.internalIdentifier == internalIdentifier
    }

    /**
     * Two wrappers of the same site are equal, so a site can key a map.
     */
    override fun equals(other: Any?): Boolean {
        return other is Site && hasSameInternalIdentifier(other)
    }

    override fun hashCode(): Int {
        // Uses only the identifier, the same value equals compares, so equal sites hash alike.
        return internalIdentifier
    }

    override fun toString(): String {
        return "Site($internalIdentifier, $title)"
    }

    private external fun getInternalIdentifier0(cppSite: CppSharedPtr): Int

    private external fun getTitle0(cppSite: CppSharedPtr): String

    private external fun getBuildings0(cppSite: CppSharedPtr): Array<CppSharedPtr>

    private external fun getBoundingBox0(cppSite: CppSharedPtr): BoundingBox?

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
