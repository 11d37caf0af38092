/*
 * Acts as a GeoJSON feature predicate: it compares each feature's "fid" property string with the
 * stored id, and on a match runs the callback before returning true.
 */
package com.brabevel

import com.mapbox.geojson.Feature

internal class FeatureIdMatcher(
    private val featureId: String,
    private val whenFeatureMatches: () -> Unit,
) : (Feature) -> Boolean {
    override fun invoke(feature: Feature): Boolean {
        if (feature.getProperty("fid").asString == featureId) {
            whenFeatureMatches()
            return true
        } else {
            return false
        }
    }
}
