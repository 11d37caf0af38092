/*
 * A map marker whose identity is its identifier alone, while its position stays mutable.
 */
package com.brabevel.core.map.models

import java.util.UUID

/**
 * A marker class for the MapView
 */
class PTRMapViewMarker(
    val identifier: String = UUID.randomUUID().toString(),
    var latitude: Double,
    var longitude: Double,
    val text: String? = null,
    val shouldAllowOverlap: Boolean? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PTRMapViewMarker
        // Position and text are ignored, so a moved marker keeps its equality and hash code.
        return other.identifier == this.identifier
    }

    override fun hashCode(): Int {
        return this.identifier.hashCode()
    }
}
