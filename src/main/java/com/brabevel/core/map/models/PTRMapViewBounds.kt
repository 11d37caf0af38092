/*
 * Describes a map viewport by its north, east, south and west edges, mirrored into a Mapbox
 * LatLngBounds that computes the union, intersection and spans, with results returned as new
 * instances. The companion factories build bounds from a building, a site or a Mapbox box. The
 * building and site paths return null unless checkBoundingBoxRange accepts every edge.
 */
package com.brabevel.core.map.models

import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Site
import com.brabevel.core.positioning.model.BoundingBox

/**
 * Bounding Box
 *
 * Bounding box of a map view in latitude / longitude
 */
data class PTRMapViewBounds(
    private val north: Double,
    private val east: Double,
    private val south: Double,
    private val west: Double
) : BoundingBox(north, east, south, west) {

    /**
     * Internal usage only
     */
    internal val latLngBounds: LatLngBounds =
        LatLngBounds.from(northLatitude, eastLongitude, southLatitude, westLongitude)


    /**
     * Both spans are read from latLngBounds on first access and then cached, which stays correct
     * because every edge is a val.
     */
    val latitudeSpan: Double by lazy { latLngBounds.latitudeSpan }
    val longitudeSpan: Double by lazy { latLngBounds.longitudeSpan }

    /**
     * Mapbox computes the union, and its edges are copied back in this constructor's north, east,
     * south, west order.
     */
    fun union(other: PTRMapViewBounds): PTRMapViewBounds {
        val union = latLngBounds.union(other.latLngBounds)
        return PTRMapViewBounds(union.latNorth, union.lonEast, union.latSouth, union.lonWest)
    }

    fun intersect(other: PTRMapViewBounds): PTRMapViewBounds? {
        // Mapbox gives null when the two boxes do not overlap, and that null is passed straight to
        // the caller.
        val intersection = latLngBounds.intersect(other.latLngBounds)
            ?: return null
        return PTRMapViewBounds(
            intersection.latNorth,
            intersection.lonEast,
            intersection.latSouth,
            intersection.lonWest
        )
    }

    companion object {
        fun ofBuilding(building: Building): PTRMapViewBounds? {
            val buildingBoundingBox = building.boundingBox
            return if (checkBoundingBoxRange(buildingBoundingBox)) {
                PTRMapViewBounds(
                    buildingBoundingBox.northLatitude,
                    buildingBoundingBox.eastLongitude,
                    buildingBoundingBox.southLatitude,
                    buildingBoundingBox.westLongitude
                )
            } else null
        }

        internal fun ofLatLngBounds(latLngBounds: LatLngBounds): PTRMapViewBounds {
            return PTRMapViewBounds(
                latLngBounds.latNorth,
                latLngBounds.lonEast,
                latLngBounds.latSouth,
                latLngBounds.lonWest
            )
        }

        fun ofSite(site: Site): PTRMapViewBounds? {
            val siteBox = site.boundingBox
            // A site may have no bounding box, so both a missing box and an out-of-range box give
            // null.
            if (siteBox != null && checkBoundingBoxRange(siteBox)) {
                return PTRMapViewBounds(
                    siteBox.northLatitude,
                    siteBox.eastLongitude,
                    siteBox.southLatitude,
                    siteBox.westLongitude
                )
            }
            return null
        }

        /**
         * The limits are inclusive, so an edge of exactly 90.0 or -180.0 passes, while a north of
         * 90.5 or a west of -181.0 makes the whole box fail.
         */
        fun checkBoundingBoxRange(boundingBox: BoundingBox): Boolean {
            return !(boundingBox.northLatitude > 90.0) &&
                    !(boundingBox.northLatitude < -90.0) && !(boundingBox.southLatitude > 90.0) &&
                    !(boundingBox.southLatitude < -90.0) && !(boundingBox.eastLongitude > 180.0) &&
                    !(boundingBox.eastLongitude < -180.0) && !(boundingBox.westLongitude > 180.0) &&
                    !(boundingBox.westLongitude < -180.0)
        }
    }
}
