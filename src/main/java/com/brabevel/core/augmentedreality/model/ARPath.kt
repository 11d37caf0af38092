/*
 * Wraps a native path object behind a CppSharedPtr and exposes its nodes, destination, directions
 * and user-to-path direction as Kotlin properties, each fetched through its JNI getter on first
 * access and then cached. Parceling goes through native serialization: writeToParcel stores the
 * bytes from serialize0, and CREATOR builds a new native object from them with deserialize0. The
 * companion's init block loads the "multiplatform" library when the class is initialized, so the
 * external functions resolve.
 */
package com.brabevel.core.augmentedreality.model

import android.os.Parcel
import android.os.Parcelable
import com.brabevel.core.pathfinding.model.PathDirection
import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

@JniAccess
class ARPath(private val cppSharedPtr: CppSharedPtr): Parcelable {
    val nodes: List<ARPathNode> by lazy {
        getNodes0(cppSharedPtr)
    }

    val userToPathDirection: Double by lazy {
        getUserToPathDirection0(cppSharedPtr)
    }

    val destination: LocationAware? by lazy {
        getDestination0(cppSharedPtr)
    }

    val directions: List<PathDirection> by lazy {
        getDirections0(cppSharedPtr)
    }
    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
        // region Parcelable Support
        @JvmField val CREATOR: Parcelable.Creator<ARPath> = object : Parcelable.Creator<ARPath> {

            override fun createFromParcel(parcel: Parcel): ARPath {
                // A parcel holding no array yields an empty byte array, which is still passed to
                // deserialize0.
                val serializedARPath = parcel.createByteArray() ?: byteArrayOf()
                return ARPath(deserialize0(serializedARPath))
            }

            override fun newArray(size: Int): Array<out ARPath?> {
                return arrayOfNulls(size)
            }

        }

        @JvmStatic
        private external fun deserialize0(serializedPath: ByteArray): CppSharedPtr

        //endregion
    }
    // region native methods
    private external fun getNodes0(cppSharedPtr: CppSharedPtr): List<ARPathNode>

    private external fun getDestination0(cppSharedPtr: CppSharedPtr): LocationAware

    private external fun getDirections0(cppSharedPtr: CppSharedPtr): List<PathDirection>

    private external fun getUserToPathDirection0(cppSharedPtr: CppSharedPtr): Double

    private external fun serialize0(cppSharedPtr: CppSharedPtr): ByteArray

    //endregion

    override fun describeContents(): Int {
        // No file descriptors are written, only a byte array.
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByteArray(serialize0(cppSharedPtr))
    }
}
