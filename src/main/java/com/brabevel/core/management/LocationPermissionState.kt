/*
 * Plain enum of three location permission states, carrying no data.
 */
package com.brabevel.core.management

/**
 * State of the location permission.
 */
enum class LocationPermissionState {
    Always, WhileInUse, Indeterminate
}
