/*
 * Drives the debug tools on the map widget: the pin joystick with its level and building buttons,
 * the geofence and beacon picker dialogs, and PointrDebug's simulations. openWithJoystick turns
 * the joystick on and records every calculated position and geofence event in synchronized lists,
 * because they arrive from other threads. Tests then touch views and wait with settle or
 * eventually until the expected positions or events appear. Controls are found by walking the
 * children of the map view's parent, not by id.
 */
package com.brabevel.core.map

import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.MapWidgetTestBase
import com.brabevel.TestCore
import com.brabevel.core.geofence.GeofenceEvent
import com.brabevel.core.management.GeofenceManager
import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.views.helper_views.joystick.PinControlView
import com.brabevel.core.map.views.helper_views.joystick.PinJoystickView
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.CalculatedLocation.LocationType.OUTDOOR
import com.brabevel.core.positioning.model.PositioningTypes.PositioningServiceState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Collections

/** J29: the pin joystick with its level and building buttons, the geofence and beacon pickers, PointrDebug. */
class DebugToolsTest : MapWidgetTestBase() {

    /**
     * Appended from other threads; fedOn locks it while counting so no append lands halfway
     * through.
     */
    private val positions: MutableList<CalculatedLocation> = Collections.synchronizedList(ArrayList())
    private val geofenceEvents: MutableList<String> = Collections.synchronizedList(ArrayList())

    private fun openWithJoystick() {
        // The joystick is enabled inside the open block, before any listener below is attached.
        open { map.isJoystickEnabled = true }
        pointr.positionManager!!.addListener(object : PositionManager.Listener {
            override fun onPositionManagerPositioningServiceStateChangedTo(newState: PositioningServiceState) {}
            override fun onPositionManagerCalculatedLocation(location: CalculatedLocation) { positions += location }
            override fun onPositionManagerDetectedPositionLevelChange(newLevel: Level) {}
            override fun onPositionManagerPositionIsLost() {}
            override fun onPositionManagerPositionIsFading() {}
        })
        pointr.geofenceManager!!.addListener(object : GeofenceManager.Listener {
            override fun onGeofenceManagerEnterBuilding(site: Building) {}
            override fun onGeofenceManagerExitBuilding(site: Building) {}
            override fun onGeofenceManagerEnterTriggerPoi(poi: Poi) { geofenceEvents += "at ${poi.name}" }
            override fun onGeofenceManagerExitTriggerPoi(poi: Poi) { geofenceEvents += "left ${poi.name}" }
            override fun onGeofenceManagerGeofenceTriggered(event: GeofenceEvent) { geofenceEvents += event.title }
        })
    }

    private val ViewGroup.kids: List<View> get() = (0 until childCount).map { getChildAt(it) }
    /**
     * The debug controls are siblings of the map view, so they are looked up in its parent.
     */
    private val controls: ViewGroup get() = map.mapView.parent as ViewGroup
    private val pin: PinControlView get() = controls.kids.filterIsInstance<PinControlView>().single()
    /**
     * Searches the controls and the pin's children; single fails when a label is missing or
     * appears twice.
     */
    private fun button(text: String): Button =
        (controls.kids + pin.kids).filterIsInstance<Button>().single { it.text == text }

    /**
     * Presses at the joystick's centre and moves by the offset (negative dy pushes up). It holds
     * for 350 ms so locations are fed, then releases at the moved point with a matching later
     * event time.
     */
    private fun drag(joystick: PinJoystickView, dx: Float, dy: Float) {
        val now = SystemClock.uptimeMillis()
        val cx = joystick.width / 2f
        val cy = joystick.height / 2f
        joystick.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx, cy, 0))
        joystick.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, cx + dx, cy + dy, 0))
        // The joystick feeds only while held, so settling before release is what lets locations
        // arrive.
        settle(350)
        joystick.dispatchTouchEvent(MotionEvent.obtain(now, now + 350, MotionEvent.ACTION_UP, cx + dx, cy + dy, 0))
    }

    /** Lets the looper and the debug tools' own threads run until [condition] holds (at most 10 s). */
    private fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) settle(100)
        assertTrue(condition())
    }

    /** Opens a picker with its button and taps the row showing [row]; returns every row's text. */
    private fun pick(button: String, tag: String, row: String): List<String> {
        button(button).performClick()
        settle(200)
        // The picker is found by its fragment tag, and its root view is the RecyclerView of rows.
        val picker = activity.get().supportFragmentManager.findFragmentByTag(tag) as DialogFragment
        val list = picker.requireView() as RecyclerView
        // Needs a bound view holder at every adapter position, so every row must be laid out on
        // screen.
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView as TextView }
        rows.single { it.text == row }.performClick()
        settle(200)
        return rows.map { it.text.toString() }
    }

    private fun last() = positions.last()
    private fun fedOn(level: Level) = synchronized(positions) { positions.count { it.level == level } }

    @Test
    fun joystickFeedsLocationsThatComeBackAsPositionsAndItsButtonsSwitchLevelAndBuilding() {
        openWithJoystick()
        val joystick = pin.kids.filterIsInstance<PinJoystickView>().single()
        // before the map shows a level, a touch has nowhere to place the pin
        drag(joystick, 0f, -joystick.height / 4f)
        settle(200)
        assertTrue(positions.isEmpty())
        widget.loadAndSet(level(10, 0))
        settle()
        // G sits beside B, not over it
        val (b, g) = listOf("B", "G").map { button(it).run { Rect(left, top, right, bottom) } }
        // B has a real width and its bounds do not touch G's.
        assertTrue(b.width() > 0 && !Rect.intersects(b, g))
        // thumb up: north of the building's centre, on the displayed level
        drag(joystick, 0f, -joystick.height / 4f)
        val box = building(10).boundingBox
        assertTrue(last().lat > (box.northLatitude + box.southLatitude) / 2)
        // No sideways offset, so the longitude equals the centre's to within 1e-9.
        assertEquals((box.eastLongitude + box.westLongitude) / 2, last().lon, 1e-9)
        assertEquals(level(10, 0), last().level)
        // released, it stops feeding
        val fed = positions.size
        settle(500)
        // Half a second after release, the count has not grown.
        assertEquals(fed, positions.size)
        // detached and attached again, as a reused view is, it feeds on a touch again
        pin.removeView(joystick)
        pin.addView(joystick)
        settle(100)
        drag(joystick, joystick.width / 4f, 0f)
        // A rightward drag gives a longitude east of the centre.
        assertTrue(last().lon > (box.eastLongitude + box.westLongitude) / 2)
        settle(500)

        // a level or building button feeds its new location 20 times
        button("+").performClick()
        // Waits both for 20 positions on the new level and for the widget to show that level.
        eventually { fedOn(level(10, 1)) == 20 && widget.level == level(10, 1) }

        button("f+").performClick()
        // f+ moves to building 20, and the camera should then centre on that building's box in
        // latitude, to within 1e-6.
        eventually { fedOn(level(20, 0)) == 20 && widget.level == level(20, 0) }
        val south = building(20).boundingBox
        assertEquals((south.northLatitude + south.southLatitude) / 2, mapboxMap.cameraPosition.target.latitude, 1e-6)

        map.isJoystickEnabled = false
        // Disabling the joystick removes the pin control and every button from the controls.
        assertTrue(controls.kids.none { it is PinControlView || it is Button })
    }

    @Test
    fun aJoystickWithoutAListenerChangesBuildingAndTakesATouch() {
        openWithJoystick()
        // A separate 300 by 300 joystick with no listener set; changing building still feeds 20
        // positions, and the drag must go through without error.
        val joystick = PinJoystickView(activity.get())
        activity.get().findViewById<ViewGroup>(android.R.id.content).addView(joystick, ViewGroup.LayoutParams(300, 300))
        settle(100)
        joystick.changeBuilding("up")
        eventually { fedOn(level(20, 0)) == 20 }
        drag(joystick, 0f, -joystick.height / 4f)
    }

    @Test
    fun geofencePickerListsGlobalGeofencesAndTriggeredPoisAndStartsTheirSimulations() {
        openWithJoystick()
        widget.loadAndSet(level(10, 0))
        settle()
        TestCore.moveTo(pointr, TestCore.poi(pointr, "poi-reception"))
        // Standing on the POI gives the POI entry followed by the lobby geofence's welcome.
        assertEquals(listOf("at Reception", "Welcome to North Hall"), geofenceEvents)

        val rows = pick("G", "GeofenceSelectionFragment", "POI: Reception EXIT")
        // Each global geofence is listed with ENTER and EXIT, followed by the triggered POI's
        // pair.
        assertEquals(listOf("North Hall Lobby", "Campus Green", "South Hall Foyer").flatMap { listOf("GEO: $it ENTER", "GEO: $it EXIT") } +
            listOf("POI: Reception ENTER", "POI: Reception EXIT"), rows)
        // the location simulation leaves the POI (and the lobby around it)
        eventually { geofenceEvents.size == 4 }
        assertEquals(listOf("left Reception", "Goodbye"), geofenceEvents.drop(2))

        // the geofence simulation puts the user in a global geofence, on its level when it has one, and the GPS
        // simulation of the same coordinates keeps feeding beside it
        positions.clear()
        pick("G", "GeofenceSelectionFragment", "GEO: North Hall Lobby ENTER")
        eventually { geofenceEvents.size >= 5 }
        assertEquals("Welcome to North Hall", geofenceEvents[4])
        eventually { synchronized(positions) { positions.any { it.level == level(10, 0) } && positions.count { it.type == OUTDOOR } >= 2 } }
        // Stops the simulations so they do not keep feeding after the test.
        pointr.pointrDebug!!.stop()
    }

    @Test
    fun beaconPickerListsTheContentsBeaconsAndFeedsAReading() {
        openWithJoystick()
        // Rows read as building / level: latitude, longitude; the five rows are the content's
        // beacons.
        val rows = pick("B", "BeaconSelectionFragment", "South Hall / First Floor: 51.4998, -0.1015")
        assertEquals(5, rows.size)
        // positioned from the reading: indoors at that beacon, its distance from the strong signal
        assertEquals(level(20, 1), last().level)
        assertEquals(CalculatedLocation.LocationType.INDOOR, last().type)
        // The reading places the user 0.5 from the beacon, within 0.01.
        assertEquals(0.5, last().accuracy, 0.01)
    }
}
