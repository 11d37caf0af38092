/*
 * Wraps a native group of points and lazily fetches its member Poi wrappers, title, type and
 * description. Null strings become empty. Equality compares the pointer objects with ==, and the
 * hash uses the value from the pointer's get().
 */
package com.brabevel.core.poi.models

import com.brabevel.core.util.CppSharedPtr

class PoiGroup(internal val cppPoiGroup: CppSharedPtr) {

    /**
     * Each native pointer is wrapped once, and the list is returned as a read-only copy.
     */
    val poiList: List<Poi> by lazy {
        val list = ArrayList<Poi>()
        for (ptr in getPoiList0(cppPoiGroup)) {
            list.add(Poi(ptr))
        }
        list.toList()
    }

    val name by lazy {
        getTitle0(cppPoiGroup) ?: ""
    }

    val type by lazy {
        getType0(cppPoiGroup) ?: ""
    }

    val description by lazy {
        getDescription0(cppPoiGroup) ?: ""
    }

    private external fun getPoiList0(cppPoiGroup: CppSharedPtr): List<CppSharedPtr>

    private external fun getTitle0(cppPoiGroup: CppSharedPtr): String?

    private external fun getType0(cppPoiGroup: CppSharedPtr): String?

    private external fun getDescription0(cppPoiGroup: CppSharedPtr): String?

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return if (other is PoiGroup) {
            cppPoiGroup == other.cppPoiGroup
        } else false
    }

    override fun hashCode(): Int {
        return cppPoiGroup.get().hashCode()
    }

    override fun toString(): String {
        return "Poi (name=$name,description=$description,type=$type)"
    }

    companion object PoiGroupCompanion {

        /**
         * Loads the native library before the group's external functions are used.
         */
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
