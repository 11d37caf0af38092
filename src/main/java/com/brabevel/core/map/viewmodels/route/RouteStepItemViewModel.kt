/*
 * Describes one route step as an icon, a message and a distance. The secondary constructor builds
 * it from a PathDirection: it picks the icon from the direction type and the node type converted
 * by GraphNodeConverter, passes false as the third argument, and copies the message and meters as
 * they are.
 */
package com.brabevel.core.map.viewmodels.route

import androidx.annotation.DrawableRes
import com.brabevel.core.pathfinding.model.GraphNodeConverter
import com.brabevel.core.pathfinding.model.PathDirection
import com.brabevel.getDirectionIcon

data class RouteStepItemViewModel(
    @DrawableRes val iconRes: Int,
    val message: String,
    val distance: Float
) {
    constructor(pathDirection: PathDirection) : this(
        getDirectionIcon(
            pathDirection.directionType,
            GraphNodeConverter.convertNodeToUsableType(pathDirection.nodeTypeCode),
            false
        ),
        pathDirection.message,
        pathDirection.distanceInMeters
    )
}
