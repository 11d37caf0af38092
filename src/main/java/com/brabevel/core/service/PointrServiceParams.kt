package com.brabevel.core.service

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.brabevel.core.nativecore.wrappers.Plog

/**
 * Set of params transferred to [PointrService] to construct a notification and set it to foreground
 * @property title Notification title
 * @property description Notification description
 * @property smallIconRes Drawable resource ID for the small icon
 * @property targetActivity Activity class to be launched when notification pressed
 */
data class PointrServiceParams(
    val title: String,
    val description: String,
    @DrawableRes val smallIconRes: Int,
    val targetActivity: Class<out Activity>
) : Parcelable {

    /**
     * Must read in the order writeToParcel writes: title, description, icon, then class. A null
     * string makes this throw.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readSerializable()!! as Class<out Activity>
    )

    /**
     * Serialize parameters for data transfer
     * @return String containing serialized data
     */
    fun serialize(): String {
       // Goes through the registered ParamsTypeAdapter, so the activity class is stored by name.
       return gson.toJson(this, PointrServiceParams::class.java)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeInt(smallIconRes)
        // Class is Serializable, so the activity class can be written directly.
        parcel.writeSerializable(targetActivity)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Both serialize() and deserialize() use this instance, so they share one format.
         */
        private val gson: Gson = GsonBuilder()
            .registerTypeAdapter(PointrServiceParams::class.java, ParamsTypeAdapter())
            .create()

        @JvmField
        val CREATOR: Parcelable.Creator<PointrServiceParams> =
            object : Parcelable.Creator<PointrServiceParams> {
                override fun createFromParcel(parcel: Parcel): PointrServiceParams {
                    return PointrServiceParams(parcel)
                }

                override fun newArray(size: Int): Array<PointrServiceParams?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * De-serialize given [String] to [PointrServiceParams]
         * @param serializedParams Previously serialized params in terms of json
         * @return Parsed serialized data if success, null on failure
         */
        @JvmStatic
        fun deserialize(serializedParams: String): PointrServiceParams? {
            return try {
                gson.fromJson(serializedParams, PointrServiceParams::class.java)
            } catch (ex: Exception) {
                // Also a stored activity class that no longer exists or is no Activity.
                Plog.e("Failed to deserialize ${PointrServiceParams::class.java}")
                null
            }
        }
    }

    /**
     * Custom type adapter for serialization and deserialization
     */
    private class ParamsTypeAdapter : TypeAdapter<PointrServiceParams>() {
        override fun write(out: JsonWriter, params: PointrServiceParams?) {
            val builder = out.beginObject()

            builder.name("title").value(params?.title)
            builder.name("description").value(params?.description)
            builder.name("smallIconRes").value(params?.smallIconRes)
            // Stored by fully qualified name, which read() turns back into a class with
            // Class.forName.
            builder.name("targetActivity").value(params?.targetActivity?.name)

            builder.endObject()
        }

        override fun read(reader: JsonReader): PointrServiceParams {
            reader.beginObject()

            // Field names are skipped, not checked. The JSON must hold exactly title, description,
            // smallIconRes, targetActivity in the order write() emits them.
            reader.nextName()
            val title = reader.nextString()
            reader.nextName()
            val description = reader.nextString()
            reader.nextName()
            val smallIconRes = reader.nextInt()
            reader.nextName()
            // Loads the class by its stored name; it must be an Activity subclass.
            val targetActivity = Class.forName(reader.nextString()).asSubclass(Activity::class.java)

            val newParams =
                PointrServiceParams(title, description, smallIconRes, targetActivity)

            // Throws if the object holds more than the four fields read above.
            reader.endObject()

            return newParams
        }
    }
}
