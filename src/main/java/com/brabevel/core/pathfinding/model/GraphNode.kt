/*
 * Represents a path graph node backed by a native feature. Its portal group id and portal flag are
 * fetched from native code at most once per instance. Equality is decided natively, while the hash
 * uses only the portal group id. Parceling writes a string produced by native code, and recreation
 * passes that string back through deserialize0 to get a new native pointer.
 */
package com.brabevel.core.pathfinding.model

import android.os.Parcel
import android.os.Parcelable
import com.brabevel.core.geojson.Feature
import com.brabevel.core.util.CppSharedPtr

/**
 * A class that represents a node on the path graph.
 */
class GraphNode(cppSharedPtr: CppSharedPtr) : Feature(cppSharedPtr), Parcelable {

    /**
     * A null string read from the parcel is replaced with an empty one before deserialisation.
     */
    constructor(parcel: Parcel) : this(deserialize0(parcel.readString() ?: ""))

    val portalGroupId: String by lazy {
        // A null id from native code becomes an empty string, so hashCode never works on null.
        getPortalGroupId0(cppSharedPtr) ?: ""
    }

    val isPortal: Boolean by lazy {
        isPortal0(cppSharedPtr)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as GraphNode
        return isEqual0(cppSharedPtr, other.cppSharedPtr)
    }

    override fun hashCode(): Int {
        // For this to agree with equals, nodes that are natively equal must share a portal group
        // id. All nodes with an empty id share one hash value.
        return portalGroupId.hashCode()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The flags are ignored. Only the serialised string is written, which is exactly what the
        // Parcel constructor reads back.
        parcel.writeString(serialize0(cppSharedPtr))
    }

    override fun describeContents(): Int {
        return 0
    }

    private external fun getPortalGroupId0(cppSharedPtr: CppSharedPtr): String?


    private external fun isPortal0(cppSharedPtr: CppSharedPtr): Boolean

    private external fun serialize0(cppSharedPtr: CppSharedPtr): String

    private external fun isEqual0(
        thisCppSharedPtr: CppSharedPtr,
        otherCppSharedPtr: CppSharedPtr
    ): Boolean

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }

        @JvmField
        val CREATOR: Parcelable.Creator<GraphNode> = object : Parcelable.Creator<GraphNode> {
            override fun createFromParcel(parcel: Parcel): GraphNode {
                return GraphNode(parcel)
            }

            override fun newArray(size: Int): Array<GraphNode?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        private external fun deserialize0(serializedGraphNode: String): CppSharedPtr
    }
}
