/*
 * Wraps a native point of interest, reached through a shared pointer, as a Feature that can be put
 * in a Parcel. Each text field, keyword list and extra-data map is fetched from native code on
 * first read and then cached. Equality is decided in native code, while the hash comes from the
 * native toString text. To parcel a Poi, writeToParcel writes one native serialized string, and
 * the Parcel constructor passes that string to deserialize0 to get a new pointer. toPoi checks a
 * LocationAware with isPoi0 before wrapping its pointer.
 */
package com.brabevel.core.poi.models

import android.os.Parcel
import android.os.Parcelable
import com.brabevel.core.geojson.Feature
import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

@JniAccess
class Poi(cppSharedPtr: CppSharedPtr) : Feature(cppSharedPtr), Parcelable {

    /**
     * Each lazy property calls native code once, on its first read, and later reads return the
     * stored result without another native call.
     */
    val name by lazy {
        getTitle0(cppSharedPtr)
    }

    val description by lazy {
        getDescription0(cppSharedPtr)
    }

    val keywords by lazy {
        getKeywords0(cppSharedPtr)
    }

    val extraData by lazy {
        getExtraData0(cppSharedPtr)
    }

    val searchType by lazy {
        getSearchType0(cppSharedPtr)
    }

    val imageUrl by lazy {
        getImageUrl0(cppSharedPtr)
    }

    val iconUrl by lazy {
        getIconUrl0(cppSharedPtr)
    }

    private external fun toString0(cppPoi: CppSharedPtr): String

    private external fun getTitle0(cppPoi: CppSharedPtr): String

    private external fun getDescription0(cppPoi: CppSharedPtr): String

    private external fun getExtraData0(cppPoi: CppSharedPtr): Map<String, String>

    private external fun getKeywords0(cppPoi: CppSharedPtr): List<String>

    /**
     * Search type, image URL and icon URL may come back null, while title, description, keywords
     * and extra data are non-null types.
     */
    private external fun getSearchType0(cppPoi: CppSharedPtr): String?

    private external fun getImageUrl0(cppPoi: CppSharedPtr): String?

    private external fun getIconUrl0(cppPoi: CppSharedPtr): String?

    private external fun serialize0(cppSharedPtr: CppSharedPtr): String

    override fun toString(): String {
        return toString0(cppSharedPtr)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Poi) return false
        return isEqual0(cppSharedPtr, other.cppSharedPtr)
    }

    /**
     * Calls into native code on every call through toString, because the text is not cached.
     */
    override fun hashCode(): Int {
        return toString().hashCode()
    }

    /**
     * flags is ignored, and only the single serialized string is written, which is exactly what
     * the Parcel constructor reads back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serialize0(cppSharedPtr))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object PoiFactory {

        /**
         * Runs when Poi is initialized, so the library is loaded before the external functions are
         * first called.
         */
        init {
            System.loadLibrary("multiplatform")
        }

        @JvmField
        val CREATOR : Parcelable.Creator<Poi> = object : Parcelable.Creator<Poi> {
            override fun createFromParcel(parcel: Parcel): Poi {
                return Poi(parcel)
            }

            override fun newArray(size: Int): Array<Poi?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        private external fun deserialize0(s: String): CppSharedPtr

        @JvmStatic
        private external fun isEqual0(cppPoi: CppSharedPtr, otherPoi: CppSharedPtr): Boolean

        @JvmStatic
        external fun isPoi0(cppPoi: CppSharedPtr) : Boolean

        /**
         * A null input, or an input whose native object is not a Poi, gives null. Otherwise the
         * new Poi shares the input's pointer reference.
         */
        fun toPoi(aware: LocationAware?) : Poi?{
            if (aware == null || !isPoi0(aware.cppSharedPtr)) {
                return null
            }

            return Poi(aware.cppSharedPtr)
        }
    }

    /**
     * A null string read from the Parcel is replaced by an empty string before it is passed to
     * deserialize0.
     */
    constructor(parcel: Parcel) : this(
        deserialize0(parcel.readString() ?: "")
    ) {
    }
}
