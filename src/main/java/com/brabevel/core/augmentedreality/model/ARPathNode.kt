/*
 * Extends PathNode with a lazily fetched AR location for a native node held in a CppSharedPtr.
 * Parceling writes the node as a string from serialize0, and the Parcel constructor rebuilds it
 * through deserialize0. Equality is decided natively by isEqual0, and hashCode is taken from the
 * serialized string, so the native serialization and equality have to agree for hash-based
 * collections to work.
 */
package com.brabevel.core.augmentedreality.model

import android.os.Parcel
import android.os.Parcelable
import com.brabevel.core.pathfinding.model.PathNode
import com.brabevel.core.positioning.model.ARLocation
import com.brabevel.core.util.CppSharedPtr
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class ARPathNode(cppSharedPtr: CppSharedPtr) : PathNode(cppSharedPtr) {

    val arLocation: ARLocation by lazy {
        getARLocation0(cppSharedPtr)
    }

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
        // region Parcelable Support
        @JvmField val CREATOR: Parcelable.Creator<ARPathNode> = object : Parcelable.Creator<ARPathNode> {

            override fun createFromParcel(parcel: Parcel): ARPathNode {
                // Goes through the secondary constructor, which reads the string and deserializes
                // it into a fresh native pointer.
                return ARPathNode(parcel)
            }

            override fun newArray(size: Int): Array<out ARPathNode?> {
                return arrayOfNulls(size)
            }

        }

        @JvmStatic
        private external fun deserialize0(serializedGraphNode: String): CppSharedPtr

        @JvmStatic
        private external fun isEqual0(aSharedPtr: CppSharedPtr, bSharedPtr: CppSharedPtr): Boolean

        //endregion
    }

    // region native methods
    private external fun getARLocation0(cppSharedPtr: CppSharedPtr): ARLocation

    private external fun serialize0(cppSharedPtr: CppSharedPtr): String

    //endregion

    //region Parcelable

    constructor(parcel: Parcel) : this(deserialize0(parcel.readString() ?: ""))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serialize0(cppSharedPtr))
    }

    override fun describeContents(): Int {
        return 0
    }

    // endregion

    // Compare using the native equality check
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing exact runtime classes means an instance of a subclass never equals a plain
        // ARPathNode.
        if (javaClass != other?.javaClass) return false
        other as ARPathNode
        return isEqual0(cppSharedPtr, other.cppSharedPtr)
    }

    override fun hashCode(): Int {
        // Serializes the node again on every call. The result is not cached. Nodes that isEqual0
        // reports equal must produce the same string, or equal nodes get different hashes.
        return serialize0(cppSharedPtr).hashCode()
    } // Hash code of the serialized node string
}
