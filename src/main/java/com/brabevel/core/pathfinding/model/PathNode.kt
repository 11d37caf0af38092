/*
 * Wraps a native path node as a LocationAware and makes it Parcelable by sending it through a
 * parcel as a string. writeToParcel gets that string from serialize0 using the node's handle.
 * CREATOR then reads the string back through the parcel constructor, which passes it to
 * deserialize0 and wraps the handle that call returns. A node that crosses a parcel therefore
 * arrives as a different wrapper object from the one that was written.
 */
package com.brabevel.core.pathfinding.model

import android.os.Parcel
import android.os.Parcelable
import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

/**
 * One node of a path, backed by a native shared pointer; where it lies is its location.
 */
@JniAccess
open class PathNode(cppSharedPtr: CppSharedPtr) : LocationAware(cppSharedPtr), Parcelable {

    /**
     * A null string read from the parcel is replaced with "" before deserialize0.
     */
    constructor(parcel: Parcel) : this(deserialize0(parcel.readString() ?: ""))

    /**
     * Only the serialized string is written; CREATOR rebuilds the node via deserialize0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serialize0(cppSharedPtr))
    }

    /**
     * Nothing but a string is written, so there are no file descriptors to report.
     */
    override fun describeContents(): Int {
        return 0
    }

    private external fun serialize0(cppSharedPtr: CppSharedPtr): String

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }

        @JvmField
        val CREATOR: Parcelable.Creator<PathNode> = object : Parcelable.Creator<PathNode> {
            override fun createFromParcel(parcel: Parcel): PathNode {
                return PathNode(parcel)
            }

            override fun newArray(size: Int): Array<PathNode?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        private external fun deserialize0(serializedPathNode: String): CppSharedPtr
    }
}
