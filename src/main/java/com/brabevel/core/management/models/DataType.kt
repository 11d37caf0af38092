/*
 * Ordinals run from 0 (CONFIGURATION) to 5 (BEACON), and inserting a value shifts every later one.
 */
package com.brabevel.core.management.models

import com.brabevel.core.util.JniAccess

/**
 * The kinds of site data that the data manager loads. Sent to native by ordinal, so keep this
 * order.
 */
@JniAccess
enum class DataType {
    CONFIGURATION, SITE, POI, GRAPH, GEOFENCE, BEACON
}
