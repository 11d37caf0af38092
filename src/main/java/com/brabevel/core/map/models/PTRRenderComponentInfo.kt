/*
 * Holds the values for drawing the blue dot: its location, screen point, camera rotation, accuracy
 * radius and heading.
 */
package com.brabevel.core.map.models

import android.graphics.PointF
import com.brabevel.core.positioning.model.CalculatedLocation

data class PTRRenderComponentInfo(
    var blueDotPosition: CalculatedLocation,
    var blueDotScreenPosition: PointF,
    var cameraRotation: Float,
    var accuracyCircleRadius: Float,
    var heading: Float,
    var headingAccuracy: Float
)
