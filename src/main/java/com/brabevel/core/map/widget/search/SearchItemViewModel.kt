/*
 * Defines parcelable view models for search result rows: one subclass holds a single POI and the
 * other holds a group of POIs. Each subclass writes its fields into a Parcel in a fixed order and
 * rebuilds itself by reading them back in the same order, through a Parcel constructor called from
 * its CREATOR, so the write and read sequences must change together. Both can also be built
 * directly from domain objects. The group's search results, building, position manager and path
 * manager are not written to the parcel, so they come back null after a restore. isExpanded is the
 * only mutable state, and it takes part in equality and hashing.
 */
package com.brabevel.core.map.widget.search

import android.os.Parcel
import android.os.Parcelable
import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.models.Building
import com.brabevel.core.pathfinding.PathManager
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.poi.models.PoiGroup

/**
 * Base view model for a search item, either a single POI ([PoiViewModel]) or a POI group ([PoiGroupViewModel]).
 */
internal sealed class SearchItemViewModel(
    val id: String,
    val name: String,
    val type: String
) : Parcelable {
    /**
     * Duration in minutes for the item, if known.
     */
    abstract fun getDurationInMins(): Int?

    /**
     * Location text for the item, if any.
     */
    abstract fun getLocationText(): String?

    /**
     * [isExpanded] is mutable so the expanded state can be toggled.
     */
    abstract var isExpanded: Boolean

    /**
     * Whether this [SearchItemViewModel] instance is a POI group.
     */
    abstract fun isGroup(): Boolean

    /**
     * Row for one POI. The parcel constructor writes nulls back as empty strings for every string
     * field, so an item restored from a parcel can differ from the one that was written.
     */
    internal class PoiViewModel(
        id: String,
        name: String,
        type: String,
        private val description: String,
        private val openCloseTimeText: String? = null,
        private val siteId: Int? = null,
        private val durationInMins: Int? = null,
        private val locationText: String? = null,
        override var isExpanded: Boolean = false,
        private val isGroup: Boolean = false,
        private val imageUrl: String?,
        expandedChildId: String? = "",
        private val poi: Poi? = null
    ) : SearchItemViewModel(id, name, type) {

        override fun getDurationInMins() = durationInMins
        override fun getLocationText() = locationText

        /**
         * Returns the constructor flag, which stays false unless a caller passes true.
         */
        override fun isGroup(): Boolean = isGroup

        /**
         * Builds a row from a domain Poi. The "Opening Hours" entry in extraData must be a String
         * or absent, because any other type makes the cast throw. siteId becomes null if the
         * level, building or site is missing along the chain.
         */
        constructor(
            poi: Poi,
            locationText: String?,
            durationInMins: Int?,
            isExpanded: Boolean = false
        ) : this(
            id = poi.id,
            name = poi.name,
            type = poi.typeCode,
            description = poi.description,
            openCloseTimeText = poi.extraData["Opening Hours"] as String?,
            siteId = poi.location.level?.building?.site?.internalIdentifier,
            durationInMins = durationInMins,
            locationText = locationText,
            isExpanded = isExpanded,
            imageUrl = poi.imageUrl,
            poi = poi
        )

        /**
         * Reads the fields in exactly the order writeToParcel writes them. A stored duration of
         * Int.MIN_VALUE becomes null, so a written null survives the round trip while a duration
         * of 15 comes back as 15.
         */
        constructor(parcel: Parcel) : this(
            id = parcel.readString().orEmpty(),
            name = parcel.readString().orEmpty(),
            type = parcel.readString().orEmpty(),
            description = parcel.readString().orEmpty(),
            openCloseTimeText = parcel.readString().orEmpty(),
            siteId = parcel.readInt(),
            durationInMins = parcel.readInt().takeIf { it != Int.MIN_VALUE },
            locationText = parcel.readString().orEmpty(),
            isExpanded = (parcel.readByte() != 0.toByte()),
            isGroup = (parcel.readByte() != 0.toByte()),
            imageUrl = parcel.readString().orEmpty(),
            poi = parcel.readParcelable(Poi::class.java.classLoader)
        )

        override fun describeContents() = 0

        /**
         * Compares id, name, type, duration, location, description, opening hours, image and the
         * expanded state. siteId, isGroup and poi are ignored, so rows that differ only in those
         * fields are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as PoiViewModel

            if (id != other.id) return false
            if (name != other.name) return false
            if (type != other.type) return false
            if (durationInMins != other.durationInMins) return false
            if (locationText != other.locationText) return false
            if (description != other.description) return false
            if (openCloseTimeText != other.openCloseTimeText) return false
            if (imageUrl != other.imageUrl) return false
            if (isExpanded != other.isExpanded) return false

            return true
        }

        /**
         * Mixes the same fields that equals compares, using the usual 31 multiplier, so equal rows
         * hash alike. Because isExpanded is included, toggling it while the row sits in a hashed
         * collection leaves the row stored under its old hash.
         */
        override fun hashCode(): Int {
            var result = durationInMins ?: 0
            result = 31 * result + id.hashCode()
            result = 31 * result + name.hashCode()
            result = 31 * result + type.hashCode()
            result = 31 * result + (locationText?.hashCode() ?: 0)
            result = 31 * result + description.hashCode()
            result = 31 * result + (openCloseTimeText?.hashCode() ?: 0)
            result = 31 * result + (imageUrl?.hashCode() ?: 0)
            result = 31 * result + if (isExpanded) 1 else 0
            return result
        }

        /**
         * Leaves out siteId, isExpanded, isGroup and poi.
         */
        override fun toString(): String {
            return "PoiViewModel(" +
                    "id=$id, " +
                    "name=$name, " +
                    "type=$type, " +
                    "durationInMins=$durationInMins, " +
                    "locationText=$locationText, " +
                    "description=$description, " +
                    "openCloseTimeText=$openCloseTimeText, " +
                    "imageUrl=$imageUrl)"
        }

        /**
         * Field order here is the contract with the parcel constructor, so adding, removing or
         * reordering a field means changing both in step.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(name)
            parcel.writeString(type)
            parcel.writeString(description)
            parcel.writeString(openCloseTimeText)
            // A missing site id is read back as 0
            parcel.writeInt(siteId ?: 0)
            // Int.MIN_VALUE stands for a missing duration
            parcel.writeInt(durationInMins ?: Int.MIN_VALUE)
            parcel.writeString(locationText)
            parcel.writeByte(if (isExpanded) 1 else 0)
            parcel.writeByte(if (isGroup) 1 else 0)
            parcel.writeString(imageUrl)
            // The POI goes last, and the parcel constructor reads it back with Poi's class loader.
            parcel.writeParcelable(poi, flags)
        }

        /**
         * The Android framework finds this creator by its name, CREATOR, when it unparcels a
         * PoiViewModel.
         */
        companion object CREATOR : Parcelable.Creator<PoiViewModel> {
            override fun createFromParcel(parcel: Parcel) = PoiViewModel(parcel)

            override fun newArray(size: Int) = arrayOfNulls<PoiViewModel>(size)
        }
    }

    /**
     * Row for a group of POIs. Only id, name, type, childCount, duration, location, expanded
     * state, image and the child list pass through the parcel. Every other field falls back to its
     * default when the row is restored.
     */
    internal class PoiGroupViewModel(
        id: String,
        name: String,
        type: String,
        val childCount: Int,
        val childPois: List<Poi>,
        private val durationInMins: Int?,
        private val locationText: String?,
        override var isExpanded: Boolean = false,
        private val imageUrl: String?,
        expandedChildId: String? = "",
        val searchResults: ArrayList<SearchItemViewModel>? = null,
        val searchBuilding: Building? = null,
        val positionManager: PositionManager? = null,
        val pathManager: PathManager? = null,
        poi: Poi? = null
    ) : SearchItemViewModel(id, name, type) {

        override fun getDurationInMins() = durationInMins
        override fun getLocationText() = locationText

        /**
         * Always true, whatever arguments the group was built with.
         */
        override fun isGroup(): Boolean = true

        /**
         * Builds a group from a PoiGroup. childCount is derived from the list, so three child POIs
         * give a count of 3. No poi is passed, so it keeps its null default.
         */
        constructor(
            id: String,
            poiGroup: PoiGroup,
            childPois: List<Poi>,
            durationInMins: Int?,
            locationText: String?,
            isExpanded: Boolean = false,
            imageUrl: String?,
            searchBuilding: Building? = null,
            positionManager: PositionManager? = null,
            pathManager: PathManager? = null,
            searchResults: ArrayList<SearchItemViewModel>? = null
        ) : this(
            id = id,
            name = poiGroup.name,
            type = poiGroup.type,
            childCount = childPois.size,
            childPois = childPois,
            durationInMins = durationInMins,
            locationText = locationText,
            isExpanded = isExpanded,
            imageUrl = imageUrl,
            searchResults = searchResults,
            searchBuilding = searchBuilding,
            positionManager = positionManager,
            pathManager = pathManager
        )

        /**
         * Starts childPois as an empty ArrayList, and the init block below fills it. childCount is
         * read from the parcel rather than taken from the list size.
         */
        constructor(parcel: Parcel) : this(
            id = parcel.readString().orEmpty(),
            name = parcel.readString().orEmpty(),
            type = parcel.readString().orEmpty(),
            childCount = parcel.readInt(),
            childPois = ArrayList<Poi>(),
            durationInMins = parcel.readInt().takeIf { it != Int.MIN_VALUE },
            locationText = parcel.readString().orEmpty(),
            isExpanded = parcel.readByte() != 0.toByte(),
            imageUrl = parcel.readString().orEmpty()
        ) {
            // readList appends into the same list the primary constructor stored in childPois. It
            // has to run last because writeToParcel writes the list last.
            parcel.readList(childPois, Poi::class.java.classLoader)
        }

        override fun describeContents() = 0

        /**
         * Only id, name, type, childCount and the expanded state decide equality. The child list
         * contents, duration, location and image are ignored, so two groups with different
         * children but the same count are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as PoiGroupViewModel

            if (id != other.id) return false
            if (name != other.name) return false
            if (type != other.type) return false
            if (childCount != other.childCount) return false
            if (isExpanded != other.isExpanded) return false
            if (isGroup() != other.isGroup()) return false

            return true
        }

        /**
         * Hashes the same fields that equals compares, starting from childCount. Since isExpanded
         * is among them, a toggle changes the hash.
         */
        override fun hashCode(): Int {
            var result = childCount
            result = 31 * result + id.hashCode()
            result = 31 * result + name.hashCode()
            result = 31 * result + type.hashCode()
            result = 31 * result + isExpanded.hashCode()
            result = 31 * result + isGroup().hashCode()
            return result
        }

        override fun toString(): String {
            return "PoiGroupViewModel(" +
                    "id=$id, " +
                    "name=$name, " +
                    "type=$type, " +
                    "childCount=$childCount, " +
                    "childPois=$childPois, " +
                    "expanded=$isExpanded)"
        }

        /**
         * The order must match the parcel constructor: id, name, type, count, duration, location,
         * expanded byte, image, and then the list.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(name)
            parcel.writeString(type)
            parcel.writeInt(childCount)
            // Int.MIN_VALUE marks a missing duration, matching the check in the parcel
            // constructor.
            parcel.writeInt(durationInMins ?: Int.MIN_VALUE)
            parcel.writeString(locationText)
            parcel.writeByte(if (isExpanded) 1 else 0)
            parcel.writeString(imageUrl)
            parcel.writeList(childPois)
        }

        /**
         * The Android framework finds this creator by its name, CREATOR, when it unparcels a
         * PoiGroupViewModel.
         */
        companion object CREATOR : Parcelable.Creator<PoiGroupViewModel> {
            override fun createFromParcel(parcel: Parcel) = PoiGroupViewModel(parcel)

            override fun newArray(size: Int) = arrayOfNulls<PoiGroupViewModel>(size)
        }
    }
}
