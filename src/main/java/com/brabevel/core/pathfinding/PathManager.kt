package com.brabevel.core.pathfinding

import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.poi.models.PoiContainer
import com.brabevel.core.positioning.model.LocationAware

/**
 * Calculates paths over the site's graph and starts path sessions that follow the user's position.
 * Calls without a source start from the user's current location.
 */
interface PathManager {

    /**
     * Null when the container holds no POI.
     */
    fun startPathSession(destination: PoiContainer): PathSession?

    /**
     * Null when the list is empty.
     */
    fun startPathSession(destinations: List<LocationAware>): PathSession?

    fun setCurrentMode(newMode: PathFindingMode)

    /**
     * The path from the source to the nearest of the destinations, or null when none can be reached.
     */
    fun calculatePath(source: LocationAware, destinations: List<LocationAware>): Path?

    fun calculatePath(destinations: List<LocationAware>): Path?

    /**
     * The approximate walking distance in meters between the two locations.
     */
    fun getApproximateDistance(first: LocationAware, second: LocationAware): Double
}
