/*
 * Summarises a route for display as a destination name, a travel time in seconds, one step view
 * model per path direction, and the destination as a Poi.
 */
package com.brabevel.core.map.viewmodels.route

import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.LocationAware

data class RouteSummaryViewModel(
    var destinationName: String,
    val durationInSeconds: Int,
    val steps: List<RouteStepItemViewModel>,
    val poi: Poi?
) {
    /**
     * Uses the given location if there is one, otherwise the path's destination. Because the name
     * is read from poi, it is set in the body after poi exists, and it becomes empty if poi or its
     * name is null.
     */
    constructor(path: Path, poi: LocationAware? = null) : this(
        "",
        path.travelTime.toInt(),
        path.directions.map { RouteStepItemViewModel(it) },
        Poi.toPoi(poi ?: path.destination)
    ) {
        destinationName = this.poi?.name ?: ""
    }
}
