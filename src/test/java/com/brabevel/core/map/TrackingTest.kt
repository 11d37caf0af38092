/*
 * Checks the tracking modes, the tracking button and the blue dot as a user position arrives and
 * moves. userAt feeds a CalculatedLocation at a POI straight into PositionManagerImpl, so each
 * test sets position, accuracy and heading exactly. blueDot asks PTRBlueDotManager for render info
 * from a second thread while pumping the main looper. onScreen and drag turn map places and a
 * finger gesture into values that can be compared with that render info. The mode stays
 * NOT_AVAILABLE until a first position arrives and then becomes LOCATION_TRACKING. The button's
 * state strings LU, LT, RT and NT follow the mode through the asserts.
 */
package com.brabevel.core.map

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.brabevel.MapWidgetTestBase
import com.brabevel.TestCore
import com.brabevel.core.management.internal.PositionManagerImpl
import com.brabevel.core.map.managers.PTRBlueDotManager
import com.brabevel.core.map.models.MapTrackingMode.LOCATION_TRACKING
import com.brabevel.core.map.models.MapTrackingMode.LOCATION_TRACKING_WITH_ROTATION
import com.brabevel.core.map.models.MapTrackingMode.NOT_AVAILABLE
import com.brabevel.core.map.models.MapTrackingMode.NO_TRACKING
import com.brabevel.core.map.models.PTRRenderInfo
import com.brabevel.core.positioning.model.CalculatedLocation
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J27: the blue dot, the tracking button and tracking that follows the user, through the widget. */
class TrackingTest : MapWidgetTestBase() {
    /**
     * A getter, so every use reads the current binding's button.
     */
    private val button get() = widget.mapWidgetBinding.trackingModeButton

    /** Reports the user at a POI: 4 m accuracy, heading east with a high heading accuracy. */
    private fun userAt(id: String): LatLng {
        // The fix takes the POI's site, building and level as well as its coordinates, so it lands
        // on that POI's level.
        val at = TestCore.poi(pointr, id).location
        (pointr.positionManager as PositionManagerImpl).feedExternalLocation(CalculatedLocation(at.lat, at.lon, at.site, at.building,
            at.level, CalculatedLocation.LocationType.INDOOR, CalculatedLocation.LocationState.ACTIVE, 4.0, Math.PI / 2, 0.2,
            CalculatedLocation.HeadingAccuracyClass.HIGH))
        // Returns the fed point so callers can compare it with the camera target.
        return LatLng(at.lat, at.lon)
    }

    /** The blue dot's render info, asked for off the main thread as the renderer's GL thread does. */
    private fun blueDot(): PTRRenderInfo {
        // Written on the worker thread and read only after that thread has ended.
        var info: PTRRenderInfo? = null
        val renderer = Thread { info = PTRBlueDotManager.onBlueDotParametersRequested() }.apply { start() }
        // The main looper is idled in a loop until the worker finishes, in case the request waits
        // on main-thread work that a plain join would never run.
        while (renderer.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        // Fails the test if the request returned nothing.
        return info!!
    }

    /** Where a place is on the map view, as fractions of its width and height. */
    private fun onScreen(at: LatLng) =
        mapboxMap.projection.toScreenLocation(at).let { listOf(it.x / map.mapView.width, it.y / map.mapView.height) }

    /** A finger dragging the map sideways. */
    private fun drag() {
        // All events share one down time. Ten moves follow 16 ms apart, each 20 px further right,
        // and UP comes at 200 ms, 200 px from the start.
        val now = SystemClock.uptimeMillis()
        val view = map.mapView
        // The gesture starts at the view's centre.
        val (x, y) = view.width / 2f to view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..10) view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 16L, MotionEvent.ACTION_MOVE, x + i * 20f, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x + 200f, y, 0))
        // Lets the gesture and any camera motion finish before the caller asserts.
        settle(500)
    }

    @Test
    fun theUsersPositionStartsTrackingTheCameraAndLevelFollowAndTheBlueDotShowsIt() {
        open()
        widget.loadAndSet(site())
        settle()
        // With a site loaded but no position yet, tracking is NOT_AVAILABLE.
        assertEquals(NOT_AVAILABLE, map.currentTrackingMode)
        assertEquals("LU", button.state)
        val reception = userAt("poi-reception")
        settle()
        // The first position switches to LOCATION_TRACKING and centres the camera exactly on the
        // user.
        assertEquals(LOCATION_TRACKING, map.currentTrackingMode)
        assertEquals("LT", button.state)
        assertEquals(reception, mapboxMap.cameraPosition.target)
        // upstairs: the map follows to the user's level
        val ada = userAt("poi-ada")
        settle()
        assertEquals(level(10, 1), widget.level)
        assertEquals(ada, mapboxMap.cameraPosition.target)
        // A fresh fix at the same place just before the render info is requested.
        userAt("poi-ada")
        val dot = blueDot()
        assertTrue(dot.shouldShowBlueDot && dot.shouldShowAccuracyCircle && dot.shouldShowHeadingArrow)
        val info = dot.componentInfo!!
        // The dot sits at half width and half height because tracking keeps the camera on the
        // user.
        assertEquals(listOf(0.5f, 0.5f), listOf(info.blueDotScreenPosition.x, info.blueDotScreenPosition.y))
        // The radius in pixels is the 4 m accuracy divided by metres per pixel at the user's
        // latitude. At 0.25 m per pixel, for example, it would be 16 px.
        assertEquals(4 / mapboxMap.projection.getMetersPerPixelAtLatitude(ada.latitude), info.accuracyCircleRadius.toDouble(), 1e-3)
        // The heading reaches the renderer unchanged, in radians.
        assertEquals(Math.PI / 2, info.heading.toDouble(), 1e-6)
    }

    @Test
    fun theWidgetFocusesOnTheUsersFirstLocationOnce() {
        open()
        // The first position moves the map to poi-ada's level, level(10, 1).
        userAt("poi-ada")
        settle()
        assertEquals(level(10, 1), widget.level)
        // After the user has loaded another level, a repeat of the same position must leave it
        // shown. The focus happens only on the first location.
        widget.loadAndSet(level(20, 0))
        settle()
        userAt("poi-ada")
        settle()
        assertEquals(level(20, 0), widget.level)
    }

    @Test
    fun theButtonCyclesTheModesRotationFollowsTheHeadingAndScrollingDropsTracking() {
        open()
        widget.loadAndSet(site())
        settle()
        // no position yet: the button only says so
        button.performClick()
        settle(100)
        // With no position, a click only shows a dialog and leaves the mode unchanged.
        assertNotNull(ShadowDialog.getLatestDialog())
        assertEquals(NOT_AVAILABLE, map.currentTrackingMode)

        userAt("poi-reception")
        settle()
        assertEquals(LOCATION_TRACKING, map.currentTrackingMode)
        button.performClick()
        settle()
        assertEquals(LOCATION_TRACKING_WITH_ROTATION, map.currentTrackingMode)
        assertEquals("RT", button.state)
        // Rotation tracking turns the bearing to 90 degrees, the PI/2 heading converted to
        // degrees.
        assertEquals(90.0, mapboxMap.cameraPosition.bearing, 1e-6)
        // Each further click steps RT to NT, then NT back to LT.
        button.performClick()
        settle()
        assertEquals("NT", button.state)
        button.performClick()
        settle()
        assertEquals("LT", button.state)

        // Dragging the map by hand drops tracking to NO_TRACKING.
        drag()
        assertEquals(NO_TRACKING, map.currentTrackingMode)
        assertEquals("NT", button.state)
        // the camera stays; the blue dot moves with the user
        val camera = mapboxMap.cameraPosition.target
        val coffee = userAt("poi-coffee")
        val dot = blueDot().componentInfo!!
        // Read before settling: the dot is already at the new position's projection under the
        // unmoved camera.
        assertEquals(onScreen(coffee), listOf(dot.blueDotScreenPosition.x, dot.blueDotScreenPosition.y))
        settle()
        // Even after settling, the camera does not follow the user while tracking is off.
        assertEquals(camera, mapboxMap.cameraPosition.target)
        // Each change event carries its old and new modes. Five transitions occur; the first
        // click, made with no position, added none.
        assertEquals(listOf(NOT_AVAILABLE to LOCATION_TRACKING, LOCATION_TRACKING to LOCATION_TRACKING_WITH_ROTATION,
            LOCATION_TRACKING_WITH_ROTATION to NO_TRACKING, NO_TRACKING to LOCATION_TRACKING, LOCATION_TRACKING to NO_TRACKING),
            events("mapDidChangeTrackingMode").map { it.args[0] to it.args[1] })
    }
}
