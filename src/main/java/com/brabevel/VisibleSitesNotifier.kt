/*
 * Decides which sites and buildings are visible in the current map viewport and which site to
 * focus, from overlap ratios between the viewport and the bounds supplied by MapBoundsTracker.
 * dispatchVisibility first reports every site and building covering more than VISIBILITY_THRESHOLD
 * of the viewport. It then focuses either a single detection or the strongest group, High before
 * Medium before Low, leaving the outdoor building out of that ranking.
 */
package com.brabevel

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRDetection
import com.brabevel.core.map.models.PTRDetectionStrength
import com.brabevel.core.map.models.PTRMapViewBounds

/**
 * A ratio, so 0.02 means more than 2% of the viewport's area.
 */
private const val VISIBILITY_THRESHOLD = 0.02

class VisibleSitesNotifier constructor(private val boundsTracker: MapBoundsTracker) {
    // Share of the area of i that is covered by j
    private fun percentageOverlap(i: PTRMapViewBounds, j: PTRMapViewBounds): Float {
        val area = i.latitudeSpan * i.longitudeSpan
        // No intersection yields 0. For example, a 10×10 viewport sharing a 2×1 area gives 2/100 =
        // 0.02, which is not above the threshold.
        val intersection = i.intersect(j) ?: return 0.0f
        val intersectionArea = intersection.latitudeSpan * intersection.longitudeSpan
        return (intersectionArea / area).toFloat()
    }

    /**
     * Does nothing when there are no visible bounds; otherwise onVisible runs first and onFocused
     * is reached exactly once.
     */
    fun dispatchVisibility(
        onVisible: (List<Site>, List<Building>) -> Unit,
        onFocused: (Site?, List<Building>) -> Unit,
    ) {
        val mapBounds: PTRMapViewBounds = this.boundsTracker.visibleBounds ?: return
        val detections: MutableList<PTRDetection> = mutableListOf<PTRDetection>()
        val visibleSites = mutableListOf<Site>()

        boundsTracker.siteBounds.forEach { (s, b) ->
            val p = percentageOverlap(mapBounds, b)
            if (p > VISIBILITY_THRESHOLD) {
                visibleSites.add(s)
            }
        }

        boundsTracker.buildingBounds.forEach { (b,eb) ->
            val po = percentageOverlap(mapBounds, eb)
            val pu = percentageOverlap(eb, mapBounds)
            if (po > VISIBILITY_THRESHOLD) {
                val detection = PTRDetection(
                    b,
                    po,
                    pu
                )
                detections.add(detection)
            }
        }

        // Deduplicated by internalIdentifier, keeping the first occurrence in detection order.
        val visibleBuildings = detections.map { it.building }.distinctBy { it.internalIdentifier }

        onVisible(visibleSites, visibleBuildings)

        // A single detection is focused directly, even when it is the outdoor building.
        if (detections.count() == 1) {
            onFocused(detections.first().site, listOf(detections.first().building))
            return
        }

        val outdoorBuilding = this.boundsTracker.outdoorBuilding
        // The outdoor building is left out of the strength ranking; with no outdoor building, all
        // detections are ranked.
        var filtered = outdoorBuilding?.let { ob -> detections.filter { it.building != ob } }
            ?: detections
        val highDetections: List<PTRDetection> =
            filtered.filter { it.strength == PTRDetectionStrength.High }
        if (highDetections.isNotEmpty()) {
            val sites = highDetections.map { it.site }.distinctBy { it.internalIdentifier }
            // The focused site is the one from the first matching detection.
            val focusedSite = sites.first()
            val buildings = highDetections.map { it.building }.distinct()
            onFocused(focusedSite, buildings)
            return
        }
        val mediumDetections: List<PTRDetection> =
            filtered.filter { it.strength == PTRDetectionStrength.Medium }
        if (mediumDetections.isNotEmpty()) {
            val focusedSites = mediumDetections.map { it.site }.distinctBy { it.internalIdentifier }
            val focusedSite = focusedSites.first()
            val buildings = mediumDetections.map { it.building }.distinct()
            onFocused(focusedSite, buildings)
            return
        }
        val lowDetections: List<PTRDetection> =
            filtered.filter { it.strength == PTRDetectionStrength.Low }
        val lowDetectionBuildings = lowDetections.map { it.building }.toMutableList()

        // A detected outdoor building is added to the low-strength building list, but it is
        // reported only if some non-outdoor Low detection exists.
        this.boundsTracker.outdoorBuilding?.let { ob ->
            detections.firstOrNull { it.building == ob }?.let {
                lowDetectionBuildings.add(it.building)
            }
        }

        if (lowDetections.isNotEmpty()) {
            val focusedSites = lowDetections.map { it.site }.distinctBy { it.internalIdentifier }
            val focusedSite = focusedSites.first()
            onFocused(focusedSite, lowDetectionBuildings)
            return
        }
        // Reached only when no ranked detection matched; exactly one visible site is then focused
        // with no buildings, and otherwise nothing is focused.
        if (visibleSites.count() == 1) {
            onFocused(visibleSites.first(), emptyList())
            return
        }
        onFocused(null, emptyList())
    }
}
