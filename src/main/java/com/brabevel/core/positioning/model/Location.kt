/*
 * Wraps a native location handle tied to a site, building and level, and carries it across Android
 * parcels. Latitude, longitude, site, building and level are read from native once, on first
 * access, and cached. The validity flags are queried on every read. Writing to a parcel stores the
 * serialized native bytes, and LocationCreator later turns them back into a handle through
 * deserialize0.
 */
package com.brabevel.core.positioning.model

import android.os.Parcel
import android.os.Parcelable
import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

@JniAccess
open class Location internal constructor(cppSharedPtr: CppSharedPtr) : LocationAware(cppSharedPtr), Parcelable {
	companion object {
		init {
			System.loadLibrary("multiplatform")
		}

		@JvmStatic
		private external fun createLocation0(
			lat: Double,
			lon: Double,
			site: CppSharedPtr?,
			building: CppSharedPtr?,
			level: CppSharedPtr
		): CppSharedPtr

		@JvmField
		val CREATOR: Parcelable.Creator<Location> = LocationCreator()

		@JvmStatic
		external fun deserialize0(bytes: ByteArray): CppSharedPtr

		/**
		 * Builds the native handle from coordinates and a level. When the level has no building,
		 * both site and building are passed as null; a building without a site passes only a null
		 * site.
		 */
		internal fun createLocationPtr(latLon: GeoPoint, level: Level): CppSharedPtr {
			val building = level.building
			return createLocation0(
				latLon.lat,
				latLon.lon,
				building?.site?.cppSharedPtr,
				building?.cppSharedPtr,
				level.cppSharedPtr
			)
		}
	}

	constructor(latLon: GeoPoint, level: Level) : this(createLocationPtr(latLon, level))

	open val lat: Double by lazy {
		getLat0(cppSharedPtr)
	}
	open val lon: Double by lazy {
		getLon0(cppSharedPtr)
	}
	/**
	 * Each nullable accessor wraps the returned handle in a new model object, or stays null when
	 * native returns none.
	 */
	open val site: Site? by lazy {
		getSite0(cppSharedPtr)?.let { Site(it) }
	}
	open val building: Building? by lazy {
		getBuilding0(cppSharedPtr)?.let { Building(it) }
	}
	open val level: Level? by lazy {
		getLevel0(cppSharedPtr)?.let { Level(it) }
	}

	private external fun getLat0(cppSharedPtr: CppSharedPtr): Double
	private external fun getLon0(cppSharedPtr: CppSharedPtr): Double
	private external fun isValid0(cppSharedPtr: CppSharedPtr): Boolean
	private external fun isGeoValid0(cppSharedPtr: CppSharedPtr): Boolean
	private external fun getSite0(cppSharedPtr: CppSharedPtr): CppSharedPtr?
	private external fun getBuilding0(cppSharedPtr: CppSharedPtr): CppSharedPtr?
	private external fun getLevel0(cppSharedPtr: CppSharedPtr): CppSharedPtr?
	private external fun serialize0(cppSharedPtr: CppSharedPtr): ByteArray

	/**
	 * Read from native on every access.
	 */
	open val isValid: Boolean get() = isValid0(cppSharedPtr)
	open val isGeoValid: Boolean get() = isGeoValid0(cppSharedPtr)

	override fun toString() = "($lat, $lon) R =  @${level.toString()} "

	override fun equals(other: Any?): Boolean {
		return if (other !is Location) {
			false
		} else {
			lat == other.lat && lon == other.lon && level == other.level
		}
	}

	override fun hashCode(): Int {
		// The hash is built as a Long starting from lat's bits, and only its low 32 bits are
		// returned.
		var result = lat.toBits()
		result = 31 * result + lon.hashCode()
		result = 31 * result + (level?.hashCode() ?: 0)
		return result.toInt()
	}

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeByteArray(serialize0(cppSharedPtr))
	}
}
