package com.brabevel.core.map.models

import android.graphics.Bitmap

/**
 * A map layer of its own for annotations: its identifier names the layer and its source, and its
 * markers are drawn with the given icon and text colour.
 *
 * @param color a colour int or a colour string such as "#FF0000"
 */
class PTRMapViewAnnotationLayer(
    val identifier: String,
    val icon: Bitmap? = null,
    val color: Any? = null,
    val text: String = ""
)
