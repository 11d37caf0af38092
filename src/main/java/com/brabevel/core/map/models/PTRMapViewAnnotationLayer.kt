package com.brabevel.core.map.models

import android.graphics.Bitmap
import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * A map layer of its own for annotations: its identifier names the layer and its source, and its
 * markers are drawn with the given icon, or else as text in the given colour.
 */
class PTRMapViewAnnotationLayer(
    val identifier: String,
    val icon: Bitmap? = null,
    @ColorInt val color: Int = Color.BLACK,
    val text: String = ""
)
