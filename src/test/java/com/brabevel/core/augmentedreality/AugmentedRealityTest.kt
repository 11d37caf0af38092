/*
 * Covers the AR entry points through the widget harness. The tests check whether the AR button is
 * shown and enabled, which Intent a click starts when camera permission is granted, and which
 * permission request it makes when permission is missing. They also check that turning AR off in
 * the configuration removes both the button and the map's arWorker. The last test skips the widget
 * and drives ARController directly: it starts MainUnityActivity, a path session and a location,
 * then checks the exact order of callbacks its listener receives.
 */
package com.brabevel.core.augmentedreality

import android.Manifest
import android.view.View
import com.brabevel.MapWidgetTestBase
import com.brabevel.TestCore
import com.brabevel.WidgetHostActivity
import com.brabevel.core.augmentedreality.model.ARPath
import com.brabevel.core.map.viewmodels.PTRMapWidgetConfiguration
import com.brabevel.core.pathfinding.session.PathSessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J19: the widget's AR button, ARHelper starting the AR add-on's activity, the AR controller's listeners. */
class AugmentedRealityTest : MapWidgetTestBase() {

    @Test
    fun arButtonIsEnabledOnceReadyAndStartsTheArActivityWithCameraPermission() {
        // Granted before open, so the permission is already in place when the widget is created
        // and when the button is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        open()
        val button = widget.mapWidgetBinding.arButton
        assertEquals(View.VISIBLE, button.visibility)
        assertTrue(button.isEnabled)
        assertTrue(map.arWorker!!.isArReady)
        // Selects building 20 so that the click has a building id to send. settle lets the
        // selection apply first.
        widget.loadAndSet(building(20))
        settle()
        button.performClick()
        // Returns and removes an Intent recorded as started from the host Activity.
        val intent = shadowOf(activity.get()).nextStartedActivity
        assertEquals("com.brabevel.core.augmentedreality.MainUnityActivity", intent.component!!.className)
        assertEquals("startUnity", intent.action)
        assertEquals(WidgetHostActivity::class.qualifiedName, intent.getStringExtra("callingActivity"))
        // getIntExtra's -1 default makes a missing extra fail this check instead of passing as 0.
        assertEquals(20, intent.getIntExtra("BUNDLE_BUILDING_ID", -1))
    }

    @Test
    fun withoutCameraPermissionTheClickAsksForItAndStartsNothing() {
        // No permission is granted in this test, so the click takes the request path.
        open()
        widget.mapWidgetBinding.arButton.performClick()
        // generateSequence stops at the first null, so this drains every recorded start. The check
        // holds whatever the widget started, as long as none of it is MainUnityActivity.
        val started = generateSequence { shadowOf(activity.get()).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(MainUnityActivity::class.java.name in started)
        val request = shadowOf(activity.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        assertEquals(1002, request.requestCode)
    }

    @Test
    fun arButtonIsLeftOutWhenTheWidgetHasArOff() {
        // AR is turned off in the configuration before open, and both asserts follow from that: no
        // button and no arWorker.
        open(PTRMapWidgetConfiguration().apply { augmentingRealityEnabled = false })
        assertEquals(View.GONE, widget.mapWidgetBinding.arButton.visibility)
        assertNull(map.arWorker)
    }

    @Test
    fun theAddOnsArSessionReachesArControllerListeners() {
        // Sets the base's pointr without calling open, so activity stays uninitialized and
        // closeWidget only runs the resets.
        pointr = TestCore.running()
        val heard = mutableListOf<Any?>()
        pointr.arController!!.addListener(object : ARController.Listener {
            override fun onARControllerChangedState(state: ARControllerState?) { heard += state }
            override fun onARControllerChangedReadyState(ready: Boolean) { heard += ready }
            // Keeps only the path's destination, so it can be compared with the POI the session
            // was started for.
            override fun onARControllerUpdatedPath(path: ARPath?) { heard += path!!.destination }
            override fun onARControllerUpdatedPathSessionState(state: PathSessionState?) { heard += state }
        })
        // MainUnityActivity is set up on its own, with no widget, and the test destroys it itself
        // after the path steps.
        val ar = Robolectric.buildActivity(MainUnityActivity::class.java).setup()
        val coffee = TestCore.poi(pointr, "poi-coffee")
        pointr.pathManager!!.startPathSession(listOf(coffee))
        TestCore.moveTo(pointr, TestCore.poi(pointr, "poi-nh-entrance"))
        ar.pause().stop().destroy()
        // The list must match exactly: a missing, extra or reordered callback, such as a second
        // Started, fails the test.
        assertEquals(listOf(true, ARControllerState.Started, coffee, PathSessionState.Active, ARControllerState.Stopped), heard)
    }
}
