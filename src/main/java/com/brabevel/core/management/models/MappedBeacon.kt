/*
 * Adds lazily read beacon identifiers (uuid, major and minor) to LocationAware, each fetched from
 * native once per object.
 */
package com.brabevel.core.management.models

import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

/**
 * A beacon placed on a level of the site, backed by a native shared pointer; its position is its
 * location.
 */
@JniAccess
class MappedBeacon(cppSharedPtr: CppSharedPtr) : LocationAware(cppSharedPtr) {

    /**
     * The identifiers a reading of this beacon carries.
     */
    val uuid: String by lazy {
        getUuid0(cppSharedPtr)
    }

    /**
     * Read as an Int, while a raw beacon reading holds it as a short, so a caller that narrows it
     * must handle values above 32767.
     */
    val major: Int by lazy {
        getMajor0(cppSharedPtr)
    }

    val minor: Int by lazy {
        getMinor0(cppSharedPtr)
    }

    private external fun getUuid0(cppSharedPtr: CppSharedPtr): String

    private external fun getMajor0(cppSharedPtr: CppSharedPtr): Int

    private external fun getMinor0(cppSharedPtr: CppSharedPtr): Int
}
