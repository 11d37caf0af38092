/*
 * Pairs a building with two coverage ratios and grades them into a detection strength.
 */
package com.brabevel.core.map.models

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Site

/**
 * A building seen on the map.
 *
 * @param viewShare the share of the map view the building covers, 0 to 1
 * @param buildingShare the share of the building that is in the map view, 0 to 1
 */
class PTRDetection(val building: Building, val viewShare: Float, val buildingShare: Float) {

    /**
     * Throws when the building has no site, because of the !! operator.
     */
    val site: Site
        get() = building.site!!

    val strength: PTRDetectionStrength
        get() = when {
            viewShare >= 0.5f -> PTRDetectionStrength.High
            buildingShare >= 0.5f -> PTRDetectionStrength.Medium
            else -> PTRDetectionStrength.Low
        }
}
