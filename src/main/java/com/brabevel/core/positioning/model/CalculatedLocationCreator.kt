/*
 * Rebuilds CalculatedLocation instances from parcels by reading the byte array written by
 * writeToParcel and passing it to native deserialization.
 */
package com.brabevel.core.positioning.model

import android.os.Parcel
import android.os.Parcelable

class CalculatedLocationCreator internal constructor() : Parcelable.Creator<CalculatedLocation> {
    override fun createFromParcel(source: Parcel): CalculatedLocation {
        // read the array with the length it was written with
        val bytes = source.createByteArray() ?: ByteArray(0)
        return CalculatedLocation(CalculatedLocation.deserializeCalculatedLocation0(bytes))
    }

    override fun newArray(size: Int): Array<CalculatedLocation?> {
        return arrayOfNulls(size)
    }
}
