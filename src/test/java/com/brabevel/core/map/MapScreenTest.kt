/*
 * Drives the map screen through the widget and checks the result on the Mapbox style, the camera
 * and the listener events. Each test calls open() first, then loadAndSet or a camera call, then
 * settle() before it asserts, so queued map work has run before any state is read. The center
 * helper gives a building's bounding-box midpoint, which the camera-fit and scrolling tests use as
 * their expected camera target. Fixtures come from level(building, number), building(id) and
 * site(), and the building ids 10, 20 and 30 reappear as the bid values in the layer filters.
 */
package com.brabevel.core.map

import com.brabevel.MapWidgetTestBase
import com.brabevel.TestCore
import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.management.models.Building
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.positioning.model.CalculatedLocation
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** J21: the map screen API through the widget: level / building / site, camera, site detection, taps. */
class MapScreenTest : MapWidgetTestBase() {

    /**
     * Averages north with south and east with west separately. For example, latitudes 51.502 and
     * 51.500 give a centre latitude of 51.501.
     */
    private fun center(building: Building) = building.boundingBox.let {
        LatLng((it.northLatitude + it.southLatitude) / 2, (it.eastLongitude + it.westLongitude) / 2)
    }

    @Test
    fun loadAndSetLevelSelectsItRewritesTheSdkLayerFiltersAndFitsTheBuilding() {
        open()
        // Level 1 of building 10. Loading a level must also set its building and site, as the next
        // asserts check.
        val first = level(10, 1)
        widget.loadAndSet(first)
        settle()
        assertEquals(first, widget.level)
        assertEquals(building(10), widget.building)
        assertEquals(site(), widget.site)
        // The expected filter ANDs level number 1 with any of the site's building ids 10, 20 and
        // 30. Every building's features on that level number stay visible, not only building 10's.
        // The numbers print as 1.0 and 10.0 because the expression holds them as doubles.
        val filter = """["all", ["==", ["get", "lvl"], 1.0], ["any", ["==", ["get", "bid"], 10.0], ["==", ["get", "bid"], 20.0], ["==", ["get", "bid"], 30.0]]]"""
        // Both shared SDK layers, the annotation symbols and the default path line, must carry
        // exactly this filter.
        assertEquals(filter, style.getLayerAs<SymbolLayer>("symbol_annotations_ptr")!!.filter.toString())
        assertEquals(filter, style.getLayerAs<LineLayer>("path_default_ptr")!!.filter.toString())
        // per-level layers keep their own filters
        assertEquals("""["all", ["==", ["get", "lvl"], 0.0], ["==", ["get", "bid"], 20.0]]""",
            style.getLayerAs<SymbolLayer>("ptr_1_20_0_marker")!!.filter.toString())
        // the camera fits the building: centred on it, its width filling the view
        val shown = mapboxMap.projection.getVisibleRegion(false).latLngBounds
        val box = building(10).boundingBox
        // The camera target must be the box centre to within 1e-6 degrees.
        assertEquals(center(building(10)).latitude, mapboxMap.cameraPosition.target.latitude, 1e-6)
        assertEquals(center(building(10)).longitude, mapboxMap.cameraPosition.target.longitude, 1e-6)
        // The visible longitude span equals the building's east-west span, so its width exactly
        // fills the view. The 1e-9 tolerance leaves room only for rounding.
        assertEquals(box.eastLongitude - box.westLongitude, shown.lonEast - shown.lonWest, 1e-9)
    }

    @Test
    fun loadAndSetBuildingOrSitePrefersTheUsersLevelElseTheDefault() {
        // With no user position, building 20 opens on level(20, 0) and the site opens on level(10,
        // 0), the default for each.
        open()
        widget.loadAndSet(building(20))
        settle()
        assertEquals(level(20, 0), widget.level)
        widget.loadAndSet(site())
        settle()
        assertEquals(level(10, 0), widget.level)
        // Once the user stands at poi-lecture, loading building 20 again picks level(20, 1)
        // instead of the default.
        TestCore.moveTo(pointr, TestCore.poi(pointr, "poi-lecture"))
        settle()
        widget.loadAndSet(building(20))
        settle()
        assertEquals(level(20, 1), widget.level)
    }

    @Test
    fun cameraZoomsRotatesAndScrolls() {
        open()
        // Each camera call is followed by settle(300) before its result is read back through map
        // or mapboxMap.
        map.setZoomLevel(18.5, false)
        settle(300)
        assertEquals(18.5, map.zoomLevel!!, 1e-9)
        map.rotateToDirection(90.0, true)
        settle(300)
        assertEquals(90.0, map.rotationalDirection!!, 1e-9)
        map.resetNorth()
        settle(300)
        assertEquals(0.0, map.rotationalDirection!!, 1e-9)
        // scrollToLocation sets both the target and the zoom. The 20.0 zoom must be read back
        // exactly.
        map.scrollToLocation(GeoPoint(51.4997, -0.1015), 20.0)
        settle(300)
        assertEquals(LatLng(51.4997, -0.1015), mapboxMap.cameraPosition.target)
        assertEquals(20.0, map.zoomLevel!!, 1e-9)
        // zoomToLocation takes no zoom, so the resulting zoom must equal
        // map.defaultLocationZoomLevel.
        map.zoomToLocation(GeoPoint(51.5013, -0.1015))
        settle(300)
        assertEquals(LatLng(51.5013, -0.1015), mapboxMap.cameraPosition.target)
        assertEquals(map.defaultLocationZoomLevel, map.zoomLevel!!, 1e-9)
        // Across the whole sequence, at least one region change must have reached the listeners.
        assertTrue(events("mapDidChangeRegion").isNotEmpty())
    }

    @Test
    fun scrollingToAnotherBuildingDetectsItAndShowsItsLevel() {
        open()
        widget.loadAndSet(level(10, 1))
        settle()
        // Moves the camera to building 20's centre at zoom 19 with no loadAndSet. Any level change
        // therefore comes from site detection alone.
        map.scrollToLocation(GeoPoint(center(building(20)).latitude, center(building(20)).longitude), 19.0)
        settle()
        // The visible-sites event carries two arguments: the visible sites, then the visible
        // buildings. Here those buildings are 20 and 30, and building 10 is no longer in view.
        assertEquals(listOf(listOf(site()), listOf(building(20), building(30))), events("mapDidDetectVisibleSites").last().args)
        // The focused-site event carries the site and the focused buildings, narrowed to building
        // 20 alone.
        assertEquals(listOf(site(), listOf(building(20))), events("mapDidDetectFocusedSite").last().args)
        // Detection switches the map from building 10's level 1 to building 20's level 0.
        assertEquals(level(20, 0), widget.level)
    }

    @Test
    fun tapsOnAPoiAndOnAMarkerReachTheListeners() {
        open()
        widget.loadAndSet(level(10, 0))
        val poi = TestCore.poi(pointr, "poi-coffee")
        map.highlightPoi(poi)
        val marker = PTRMapViewMarker("meeting-point", 51.5012, -0.1018, "Meet here")
        widget.addAnnotation(marker, level(10, 0))
        settle()
        // Drops the loading, highlight and annotation events, so the first recorded event belongs
        // to the tap.
        events.clear()
        tap(LatLng(poi.location.lat, poi.location.lon))
        // A tap on a POI sends exactly that POI as the event's single argument.
        assertEquals(poi, events.first().args.single())
        assertEquals("mapDidReceiveTapOnPoi", events.first().name)
        events.clear()
        tap(LatLng(marker.latitude, marker.longitude))
        // A tap on a marker gives two events in this order: the marker tap, then the plain map
        // tap.
        assertEquals(listOf("mapDidReceiveTapOnMarker", "mapDidReceiveTap"), events.map { it.name })
        // The listener receives the same marker instance that was added, not a copy rebuilt from
        // the map source.
        assertSame(marker, events[0].args.single())
        // The plain tap's argument is a CalculatedLocation on the level the marker was added to.
        assertEquals(level(10, 0), (events[1].args.single() as CalculatedLocation).level)
    }
}
