/*
 * Flags that choose which location overlays show, plus optional values for drawing them.
 */
package com.brabevel.core.map.models

data class PTRRenderInfo(
    var shouldShowBlueDot: Boolean,
    var shouldShowAccuracyCircle: Boolean,
    var shouldShowHeadingArrow: Boolean,
    var componentInfo: PTRRenderComponentInfo?
)
