/*
 * Pairs a point of interest with a duration and a routing flag.
 */
package com.brabevel.core.map.models

import com.brabevel.core.poi.models.Poi

data class PoiDetailsModel(val poi: Poi, val duration: Int, val routingEnabled: Boolean)
