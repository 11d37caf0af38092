/*
 * Single pull-style callback that the blue dot renderer reads its drawing parameters from.
 */
package com.brabevel.core.map.models

/**
 * Supplies the blue dot renderer with what to draw; called on the GL thread for every frame.
 */
interface PTRBlueDotRendererListener {

    fun onBlueDotParametersRequested(): PTRRenderInfo
}
