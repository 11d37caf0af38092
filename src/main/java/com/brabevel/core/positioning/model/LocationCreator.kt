/*
 * Rebuilds a Location from the bytes written by writeToParcel; a null array becomes empty before
 * deserialization.
 */
package com.brabevel.core.positioning.model

import android.os.Parcel
import android.os.Parcelable

class LocationCreator : Parcelable.Creator<Location> {
	override fun createFromParcel(source: Parcel) =
		Location(Location.deserialize0(source.createByteArray() ?: ByteArray(0)))
	override fun newArray(size: Int): Array<Location?> = arrayOfNulls(size)
}
