/*
 * Settings for a location request: an accuracy mode and two update intervals in seconds.
 */
package com.brabevel

data class LocationRequestParams(
        val accuracyMode: Int,
        val updateIntervalInSeconds: Float,
        val fastestUpdateIntervalInSeconds: Float
)
