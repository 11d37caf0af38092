package com.brabevel.core.geofence

import com.brabevel.core.geometry.GeoCircle
import com.brabevel.core.util.JniAccess

/**
 * Only eventType can change after construction; id and timestamp may be null, so readers must
 * check both.
 */
@JniAccess
class GeofenceServiceEvent(
        /**
         * Id associating the triggered event with a geofence.
         */
        val id: String?,

        /**
         * Geofence geo circle.
         */
        val geoCircle: GeoCircle,

        /**
         * Indicates the event that was triggered.
         */
        var eventType: Int,

        /**
         * Timestamp indicating the time that the Geofence Event was triggered.
         */
        val timestamp: Long?
)
