/*
 * Wraps a native location record reached through a CppSharedPtr and exposes its type, state,
 * accuracy, heading and timestamp as Kotlin properties. Each property calls native code once, on
 * first access, and then caches the value. New records are built by passing all fields, with enums
 * sent as ordinals and related objects as shared pointers, to createCalculatedLocation0, either
 * from the defaulted constructor or from copy. Parceling writes a native byte serialization, which
 * CalculatedLocationCreator turns back into a pointer with deserializeCalculatedLocation0.
 */
package com.brabevel.core.positioning.model

import android.os.Parcel
import android.os.Parcelable
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

@JniAccess
class CalculatedLocation internal constructor(cppSharedPtr: CppSharedPtr) : Location(cppSharedPtr) {
    /**
     * Constant order matters because the constructor and copy send ordinals to native code, so
     * UNKNOWN goes out as 0 and INDOOR as 3.
     */
    enum class LocationType {
        // these values must match the C++ enum
        UNKNOWN, OUTDOOR, TRANSITION, INDOOR
    }

    enum class LocationState {
        // these values must match the C++ enum
        LOST, FADED, ACTIVE, UNKNOWN
    }

    enum class HeadingAccuracyClass {
        // these values must match the C++ enum
        LOW, HIGH
    }

    /**
     * Native codes 1 to 3 line up with this enum's ordinals; 0 or any out-of-range code reads as
     * UNKNOWN.
     */
    val type: LocationType by lazy {
        when (getType0(cppSharedPtr)) {
            1 -> LocationType.OUTDOOR
            2 -> LocationType.TRANSITION
            3 -> LocationType.INDOOR
            else -> LocationType.UNKNOWN
        }
    }

    /**
     * The codes match the ordinals here, so UNKNOWN is written as 3 and read back through the else
     * branch, as is any other code above 2.
     */
    val state: LocationState by lazy {
        when (getState0(cppSharedPtr)) {
            0 -> LocationState.LOST
            1 -> LocationState.FADED
            2 -> LocationState.ACTIVE
            else -> LocationState.UNKNOWN
        }
    }
    val accuracy: Double by lazy { getAccuracy0(cppSharedPtr) }
    val heading: Double by lazy { getHeading0(cppSharedPtr) }
    val headingAccuracy: Double by lazy { getHeadingAccuracy0(cppSharedPtr) }
    /**
     * Only code 1 gives HIGH, and any other value falls back to LOW, so the ordinals written by
     * copy (LOW 0, HIGH 1) round-trip.
     */
    val headingAccuracyClass: HeadingAccuracyClass by lazy {
        if (getHeadingAccuracyClass0(cppSharedPtr) == 1)
            HeadingAccuracyClass.HIGH
        else
            HeadingAccuracyClass.LOW
    }
    val timestamp: Long by lazy { getTimestamp0(cppSharedPtr) }

    /**
     * The defaults build an empty record: invalid coordinates and heading, no site, building or
     * level, and unknown type and state. A null timestamp is replaced with the current wall-clock
     * time in milliseconds.
     */
    @JvmOverloads
    constructor(lat: Double = PositioningTypes.INVALID_FLOAT,
                lon: Double = PositioningTypes.INVALID_FLOAT,
                site: Site? = null,
                building: Building? = null,
                level: Level? = null,
                locationType: LocationType = LocationType.UNKNOWN,
                locationState: LocationState = LocationState.UNKNOWN,
                accuracy: Double = 0.0,
                heading: Double = PositioningTypes.INVALID_FLOAT,
                headingAccuracy: Double = 0.0,
                headingAccuracyClass: HeadingAccuracyClass = HeadingAccuracyClass.LOW,
                timestamp: Long? = null) : this(createLocation(lat,
            lon,
            site?.cppSharedPtr,
            building?.cppSharedPtr,
            level?.cppSharedPtr,
            locationType.ordinal,
            locationState.ordinal,
            accuracy,
            heading,
            headingAccuracy,
            headingAccuracyClass.ordinal,
            timestamp ?: System.currentTimeMillis()))

    /**
     * A null argument keeps this instance's value, so copy cannot clear site, building or level
     * back to null. The timestamp is not carried over: leaving it out stamps the copy with the
     * current time.
     */
    @JvmOverloads
    fun copy(
            lat: Double? = null,
            lon: Double? = null,
            site: Site? = null,
            building: Building? = null,
            level: Level? = null,
            locationType: LocationType? = null,
            locationState: LocationState? = null,
            accuracy: Double? = null,
            heading: Double? = null,
            headingAccuracy: Double? = null,
            headingAccuracyClass: HeadingAccuracyClass? = null,
            timestamp: Long? = null
    ): CalculatedLocation {
        // Reading this.type, this.state and the other properties forces their lazy native reads if
        // they have not run yet.
        return CalculatedLocation(
                createCalculatedLocation0(
                        lat ?: this.lat,
                        lon ?: this.lon,
                        site?.cppSharedPtr ?: this.site?.cppSharedPtr,
                        building?.cppSharedPtr ?: this.building?.cppSharedPtr,
                        level?.cppSharedPtr ?: this.level?.cppSharedPtr,
                        locationType?.ordinal ?: this.type.ordinal,
                        locationState?.ordinal ?: this.state.ordinal,
                        accuracy ?: this.accuracy,
                        heading ?: this.heading,
                        headingAccuracy ?: this.headingAccuracy,
                        headingAccuracyClass?.ordinal ?: this.headingAccuracyClass.ordinal,
                        timestamp ?: System.currentTimeMillis()
                )
        )

    }


    /**
     * The flags are ignored, and the whole record goes out as a single length-prefixed byte array.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByteArray(serializeCalculatedLocation0(cppSharedPtr))
    }

    private external fun getType0(cppSharedPtr: CppSharedPtr): Int
    private external fun getState0(cppSharedPtr: CppSharedPtr): Int
    private external fun getAccuracy0(cppSharedPtr: CppSharedPtr): Double
    private external fun getHeading0(cppSharedPtr: CppSharedPtr): Double
    private external fun getHeadingAccuracy0(cppSharedPtr: CppSharedPtr): Double
    private external fun getHeadingAccuracyClass0(cppSharedPtr: CppSharedPtr): Int
    private external fun getTimestamp0(cppSharedPtr: CppSharedPtr): Long

    private external fun serializeCalculatedLocation0(cppSharedPtr: CppSharedPtr): ByteArray

    companion object {
        init {
            // This runs when the class is first initialized, so the native library is loaded
            // before any external method is called.
            System.loadLibrary("multiplatform")
        }

        @JvmField
        val CREATOR: Parcelable.Creator<CalculatedLocation> = CalculatedLocationCreator()

        /**
         * The secondary constructor needs its pointer from one expression inside this(...), and
         * this companion helper supplies it by forwarding every argument unchanged.
         */
        private fun createLocation(
                lat: Double,
                lon: Double,
                sitePtr: CppSharedPtr?,
                buildingPtr: CppSharedPtr?,
                levelPtr: CppSharedPtr?,
                typeOrdinal: Int,
                stateOrdinal: Int,
                accuracy: Double,
                heading: Double,
                headingAccuracy: Double,
                headingAccuracyClassOrdinal: Int,
                timestamp: Long
        ): CppSharedPtr = createCalculatedLocation0(lat,
                lon,
                sitePtr,
                buildingPtr,
                levelPtr,
                typeOrdinal,
                stateOrdinal,
                accuracy,
                heading,
                headingAccuracy,
                headingAccuracyClassOrdinal,
                timestamp)

        @JvmStatic
        private external fun createCalculatedLocation0(
                lat: Double,
                lon: Double,
                sitePtr: CppSharedPtr?,
                buildingPtr: CppSharedPtr?,
                levelPtr: CppSharedPtr?,
                typeOrdinal: Int,
                stateOrdinal: Int,
                accuracy: Double,
                heading: Double,
                headingAccuracy: Double,
                headingAccuracyClassOrdinal: Int,
                timestamp: Long
        ): CppSharedPtr

        /**
         * This stays non-private because CalculatedLocationCreator calls it to rebuild a record
         * from parcel bytes.
         */
        @JvmStatic
        external fun deserializeCalculatedLocation0(bytes: ByteArray): CppSharedPtr
    }
}
