/*
 * Declares the callbacks a map fragment's listeners receive: loading, taps, level and style
 * changes, tracking mode, site detection and camera movement. Every method has an empty default
 * body, so an implementer overrides only the events it needs.
 */
package com.brabevel.core.map.models.events_listeners

import androidx.annotation.UiThread

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.models.PTRMapViewBounds
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation

/**
 * Callers are expected to invoke these callbacks on the main thread.
 */
@UiThread
interface MapEventsListener : PTRListener {

    fun mapDidStartLoading(mapFragment: PTRMapFragment) {}

    fun mapDidEndLoading(mapFragment: PTRMapFragment) {}

    fun mapDidFailToLoad(mapFragment: PTRMapFragment, failure: Exception) {}

    fun mapDidReceiveTapOnPoi(mapFragment: PTRMapFragment, poi: Poi) {}

    fun mapDidReceiveTap(mapFragment: PTRMapFragment, tappedLocation: CalculatedLocation) {}

    /**
     * Unlike the other callbacks, this one gets only the tapped marker and no fragment.
     */
    fun mapDidReceiveTapOnMarker(marker: PTRMapViewMarker) {}

    /**
     * shouldZoomToLevel tells the listener whether the level change should also bring the camera
     * to that level.
     */
    fun mapDidChangeLevel(mapFragment: PTRMapFragment, level: Level, shouldZoomToLevel: Boolean) {}

    fun mapDidUpdateStyle(mapFragment: PTRMapFragment) {}

    /**
     * Both the old and the new mode are passed, so a listener can react to the transition itself.
     */
    fun mapDidChangeTrackingMode(mapFragment: PTRMapFragment, previousTrackingMode: MapTrackingMode, newTrackingMode: MapTrackingMode) {}

    /**
     * site may be null, so a focus event can arrive without a site.
     */
    fun mapDidDetectFocusedSite(mapFragment: PTRMapFragment, site: Site?, buildings: List<Building>) {}

    /**
     * Despite its singular name, site holds a list of sites.
     */
    fun mapDidDetectVisibleSites(mapFragment: PTRMapFragment, site: List<Site>, buildings: List<Building>) {}

    fun mapDidScrollTo(mapFragment: PTRMapFragment, bounds: PTRMapViewBounds) {}

    fun mapDidRotate(mapFragment: PTRMapFragment, rotationalDirection: Double) {}

    fun mapDidZoom(mapFragment: PTRMapFragment, zoomValue: Double) {}

    fun mapDidReceiveFling(mapFragment: PTRMapFragment) {}

    fun mapDidChangeRegion(mapFragment: PTRMapFragment, animated: Boolean) {}

    /**
     * The camera came to rest after a move.
     */
    fun mapDidBecomeIdle(mapFragment: PTRMapFragment) {}
}
