/*
 * Holds one route direction's icon, message and duration, and treats durations that are close to
 * each other as equal.
 */
package com.brabevel.core.map.viewmodels.route

import androidx.annotation.DrawableRes
import kotlin.math.absoluteValue

data class RouteItemViewModel(
    @DrawableRes val directionIconRes: Int,
    val directionMessage: String,
    val directionDuration: Float
) {
    /**
     * The largest duration gap equals still accepts, so 10.0 and 11.0 compare equal but 10.0 and
     * 11.5 do not.
     */
    private val durationTolerance = 1f

    override fun toString(): String {
        return "Message: $directionMessage - Duration: $directionDuration - DurationToDirection: $directionDuration"
    }

    override fun equals(other: Any?): Boolean {
        if (other !is RouteItemViewModel) return false
        return other.directionIconRes == directionIconRes &&
                other.directionMessage == directionMessage &&
                !(other.directionDuration.minus(directionDuration).absoluteValue > durationTolerance)
    }

    /**
     * Leaves duration out, so items that are equal under the tolerance still get the same hash.
     */
    override fun hashCode(): Int {
        var result = directionIconRes
        result = 31 * result + directionMessage.hashCode()
        return result
    }
}
