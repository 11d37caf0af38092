package com.brabevel.core.map.viewmodels

import android.os.Parcel
import android.os.Parcelable
import com.brabevel.core.management.Pointr

/**
 * Parcelable set of map widget flags. Every flag defaults to true, except that augmented reality
 * follows the global configuration until it is set explicitly.
 */
class PTRMapWidgetConfiguration() : Parcelable {
    internal class MapFragmentConfiguration() : Parcelable {
        /**
         * Controls whether the user location is enabled on the map.
         */
        @get:JvmName("isLocationEnabled")
        var locationEnabled: Boolean = true
        /**
         * Controls whether pathfinding is enabled on the map.
         */
        @get:JvmName("isPathFindingEnabled")
        var pathFindingEnabled: Boolean = true
        /**
         * Controls whether the POI detail view is enabled.
         */
        @get:JvmName("isPoiDetailViewEnabled")
        var poiDetailViewEnabled: Boolean = true
        /**
         * Controls whether route header view is enabled
         * (default is true).
         */
        @get:JvmName("isRouteHeaderViewEnabled")
        var routeHeaderViewEnabled: Boolean = true
        /**
         * Controls whether the map tracking mode button is enabled.
         */
        @get:JvmName("isMapTrackingModeButtonEnabled")
        var mapTrackingModeButtonEnabled: Boolean = true
        /**
         * Controls whether the map tracking mode handler is enabled.
         */
        @get:JvmName("isMapTrackingModeHandlerEnabled")
        var mapTrackingModeHandlerEnabled: Boolean = true

        /**
         * Reads six bytes in the same order writeToParcel writes them. A non-zero byte means true,
         * so a written 1 reads back as true.
         */
        constructor(parcel: Parcel) : this() {
            locationEnabled = parcel.readByte() != 0.toByte()
            pathFindingEnabled = parcel.readByte() != 0.toByte()
            poiDetailViewEnabled = parcel.readByte() != 0.toByte()
            routeHeaderViewEnabled = parcel.readByte() != 0.toByte()
            mapTrackingModeButtonEnabled = parcel.readByte() != 0.toByte()
            mapTrackingModeHandlerEnabled = parcel.readByte() != 0.toByte()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeByte(if (locationEnabled) 1 else 0)
            parcel.writeByte(if (pathFindingEnabled) 1 else 0)
            parcel.writeByte(if (poiDetailViewEnabled) 1 else 0)
            parcel.writeByte(if (routeHeaderViewEnabled) 1 else 0)
            parcel.writeByte(if (mapTrackingModeButtonEnabled) 1 else 0)
            parcel.writeByte(if (mapTrackingModeHandlerEnabled) 1 else 0)
        }

        /**
         * Neither configuration carries file descriptors, so no content flags are reported.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Naming the companion CREATOR gives the class the static CREATOR member that Parcel looks
         * up.
         */
        companion object CREATOR : Parcelable.Creator<MapFragmentConfiguration> {
            override fun createFromParcel(parcel: Parcel): MapFragmentConfiguration {
                return MapFragmentConfiguration(parcel)
            }

            override fun newArray(size: Int): Array<MapFragmentConfiguration?> {
                // Parcel fills the returned slots itself, so they start as null.
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Controls whether user location is enabled.
     */
    @get:JvmName("isLocationEnabled")
    var locationEnabled: Boolean
        get() = mapFragmentConfiguration.locationEnabled
        set(value) {
            mapFragmentConfiguration.locationEnabled = value
        }

    /**
     * Controls whether routing is enabled.
     */
    @get:JvmName("isPathFindingEnabled")
    var pathFindingEnabled: Boolean
        get() = mapFragmentConfiguration.pathFindingEnabled
        set(value) {
            mapFragmentConfiguration.pathFindingEnabled = value
        }

    /**
     * Controls whether the search bar is enabled
     * (default is true).
     */
    var isSearchEnabled: Boolean
        get() = searchEnabled
        set(value) {
            searchEnabled = value
        }

    /**
     * Controls whether route summary is enabled
     * (default is true).
     */
    var isRouteSummaryEnabled: Boolean
        get() = routeSummaryEnabled
        set(value) {
            routeSummaryEnabled = value
        }

    /**
     * Controls whether building level selection is enabled
     * (default is true).
     */
    var isBuildingLevelSelectorEnabled: Boolean
        get() = buildingLevelSelectorEnabled
        set(value) {
            buildingLevelSelectorEnabled = value
        }

    /**
     * Controls whether the map loading view is enabled
     * (default is true).
     */
    var isLoadingViewEnabled: Boolean
        get() = loadingViewEnabled
        set(value) {
            loadingViewEnabled = value
        }

    /**
     * Controls whether the exit button is shown
     * (default is true).
     */
    var isExitButtonShown: Boolean
        get() = exitButtonShown
        set(value) {
            exitButtonShown = value
        }

    /**
     * Controls whether augmented reality is enabled. Unless set explicitly, the augmented reality setting of the
     * global configuration is used (default is true).
     */
    @get:JvmName("isAugmentingRealityEnabled")
    var augmentingRealityEnabled: Boolean
        get() = if (augmentingRealityExplicit) augmentingRealityValue else Pointr.getPointr()?.configurationManager?.globalConfiguration?.augmentedRealityConfiguration?.isEnabled ?: true
        set(value) {
            // Storing a value pins it. From then on the getter ignores the global configuration.
            augmentingRealityValue = value
            // Stays false until the first set, so an unset copy keeps following global changes.
            augmentingRealityExplicit = true
        }

    /**
     * Controls whether the POI detail view is enabled.
     */
    @get:JvmName("isPoiDetailViewEnabled")
    var poiDetailViewEnabled: Boolean
        get() = mapFragmentConfiguration.poiDetailViewEnabled
        set(value) {
            mapFragmentConfiguration.poiDetailViewEnabled = value
        }

    /**
     * Controls the visibility of the route header view
     * (default is true)
     */
    @get:JvmName("isRouteHeaderViewEnabled")
    var routeHeaderViewEnabled: Boolean
        get() = mapFragmentConfiguration.routeHeaderViewEnabled
        set(value) {
            mapFragmentConfiguration.routeHeaderViewEnabled = value
        }

    /**
     * Controls whether a map tracking mode button is shown.
     */
    @get:JvmName("isMapTrackingModeButtonEnabled")
    var mapTrackingModeButtonEnabled: Boolean
        get() = mapFragmentConfiguration.mapTrackingModeButtonEnabled
        set(value) {
            mapFragmentConfiguration.mapTrackingModeButtonEnabled = value
        }

    /**
     * Controls whether the map tracking mode handler is enabled.
     */
    @get:JvmName("isMapTrackingModeHandlerEnabled")
    var mapTrackingModeHandlerEnabled: Boolean
        get() = mapFragmentConfiguration.mapTrackingModeHandlerEnabled
        set(value) {
            mapFragmentConfiguration.mapTrackingModeHandlerEnabled = value
        }

    private var searchEnabled = true
    private var routeSummaryEnabled = true
    private var buildingLevelSelectorEnabled = true
    private var loadingViewEnabled = true
    private var exitButtonShown = true
    private var augmentingRealityValue = true
    private var augmentingRealityExplicit = false

    /**
     * Holds the fragment-level flags. The outer location, pathfinding, POI detail, route header
     * and tracking properties read and write through to this object.
     */
    internal var mapFragmentConfiguration = MapFragmentConfiguration()

    /**
     * Reads twelve bytes in exactly the order writeToParcel writes them, so the two lists must
     * change together. Any non-zero byte counts as true. Several of these assignments go through
     * the delegating properties into mapFragmentConfiguration.
     */
    constructor(parcel: Parcel) : this() {
        searchEnabled = parcel.readByte() != 0.toByte()
        routeSummaryEnabled = parcel.readByte() != 0.toByte()
        routeHeaderViewEnabled = parcel.readByte() != 0.toByte()
        buildingLevelSelectorEnabled = parcel.readByte() != 0.toByte()
        loadingViewEnabled = parcel.readByte() != 0.toByte()
        pathFindingEnabled = parcel.readByte() != 0.toByte()
        poiDetailViewEnabled = parcel.readByte() != 0.toByte()
        // This goes through the setter, so a restored copy has augmented reality marked explicit
        // and keeps the value it had when written.
        augmentingRealityEnabled = parcel.readByte() != 0.toByte()
        exitButtonShown = parcel.readByte() != 0.toByte()
        locationEnabled = parcel.readByte() != 0.toByte()
        mapTrackingModeButtonEnabled = parcel.readByte() != 0.toByte()
        mapTrackingModeHandlerEnabled = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (searchEnabled) 1 else 0)
        parcel.writeByte(if (routeSummaryEnabled) 1 else 0)
        parcel.writeByte(if (routeHeaderViewEnabled) 1 else 0)
        parcel.writeByte(if (buildingLevelSelectorEnabled) 1 else 0)
        parcel.writeByte(if (loadingViewEnabled) 1 else 0)
        parcel.writeByte(if (pathFindingEnabled) 1 else 0)
        parcel.writeByte(if (poiDetailViewEnabled) 1 else 0)
        // Writes the resolved value: the explicit one if set, otherwise the global setting, or
        // true when no global setting is available.
        parcel.writeByte(if (augmentingRealityEnabled) 1 else 0)
        parcel.writeByte(if (exitButtonShown) 1 else 0)
        parcel.writeByte(if (locationEnabled) 1 else 0)
        parcel.writeByte(if (mapTrackingModeButtonEnabled) 1 else 0)
        parcel.writeByte(if (mapTrackingModeHandlerEnabled) 1 else 0)
    }

    /**
     * Only byte flags are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Parcel finds the creator through a public static CREATOR field, which this annotation
         * provides.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PTRMapWidgetConfiguration> = object : Parcelable.Creator<PTRMapWidgetConfiguration> {
            override fun createFromParcel(parcel: Parcel): PTRMapWidgetConfiguration {
                return PTRMapWidgetConfiguration(parcel)
            }

            override fun newArray(size: Int): Array<PTRMapWidgetConfiguration?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Creates the default configuration.
         */
        @JvmStatic
        fun defaultConfiguration(): PTRMapWidgetConfiguration {
            // Every flag stays true here, and augmented reality follows the global configuration.
            return PTRMapWidgetConfiguration()
        }

        /**
         * Disables certain features and provides a map-only mode.
         */
        @JvmStatic
        fun mapOnlyConfiguration(): PTRMapWidgetConfiguration {
            // Location, pathfinding, augmented reality, the exit button and the tracking mode
            // handler keep their defaults here.
            val configuration = PTRMapWidgetConfiguration()
            configuration.isSearchEnabled = false
            configuration.isRouteSummaryEnabled = false
            configuration.isBuildingLevelSelectorEnabled = false
            configuration.isLoadingViewEnabled = false
            configuration.poiDetailViewEnabled = false
            configuration.routeHeaderViewEnabled = false
            configuration.mapTrackingModeButtonEnabled = false
            return configuration
        }

        @JvmStatic
        fun locationDisabledConfiguration(): PTRMapWidgetConfiguration {
            // Along with location, this also turns off pathfinding, route summary, the route
            // header and both tracking mode settings. Search, POI detail and level selection stay
            // on.
            val configuration = PTRMapWidgetConfiguration()
            configuration.locationEnabled = false
            configuration.pathFindingEnabled = false
            configuration.isRouteSummaryEnabled = false
            configuration.mapTrackingModeButtonEnabled = false
            configuration.mapTrackingModeHandlerEnabled = false
            configuration.routeHeaderViewEnabled = false
            return configuration
        }

        @JvmStatic
        fun pathFindingDisabledConfiguration(): PTRMapWidgetConfiguration {
            // Route summary and route header are switched off along with pathfinding. Location and
            // tracking stay on.
            val configuration = PTRMapWidgetConfiguration()
            configuration.pathFindingEnabled = false
            configuration.isRouteSummaryEnabled = false
            configuration.routeHeaderViewEnabled = false
            return configuration
        }
    }
}
