/*
 * Follows the widget from open to a loaded map, covering the child map fragment, the style and its
 * sources, the loading events and the loader. It also checks which parts each configuration flag
 * leaves out, how the widget comes back from the back stack and from activity recreation, and how
 * a failing style load turns into a dialog whose retry loads again. loaderAtEndOfLoading registers
 * a listener that records the loader's visibility at mapDidEndLoading and returns a reader for it.
 * It is installed inside open's block, so it is in place before loading ends. cameraFollows and
 * setStyleUrl are shared probes: the first scrolls and compares the camera target, the second
 * pushes a runtime configuration update.
 */
package com.brabevel.core.map

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.brabevel.MapWidgetTestBase
import com.brabevel.TestCore
import com.brabevel.core.R
import com.brabevel.core.configuration.MutableConfiguration
import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.viewmodels.PTRMapWidgetConfiguration
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.search.SearchFragment
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** J20: the map widget from show(...) to ready, its configuration flags and its load error. */
class MapWidgetTest : MapWidgetTestBase() {

    /** Records the loader's visibility when the app hears the map has loaded. */
    private fun loaderAtEndOfLoading(): () -> Int? {
        // Written by the listener and read by the returned lambda. It stays null if
        // mapDidEndLoading never fires.
        var seen: Int? = null
        widget.addListener(object : MapEventsListener {
            override fun mapDidEndLoading(mapFragment: PTRMapFragment) {
                // Read while the listener runs, before the widget hides the loader. That is why
                // the default test sees VISIBLE here but GONE once settled.
                seen = widget.mapWidgetBinding.loader.visibility
            }
        })
        return { seen }
    }

    @Test
    fun showLoadsTheConfiguredStyleThenRunsQueuedCallsAndHidesTheLoader() {
        // lateinit because the reader only exists once open's block has run.
        lateinit var loaderSeen: () -> Int?
        open {
            loaderSeen = loaderAtEndOfLoading()
            // queued until the map has loaded
            widget.mapFragment!!.highlightPoi(TestCore.poi(pointr, "poi-coffee"))
        }
        // The map fragment lives in mapFragmentHolder of the widget's child fragment manager, and
        // the widget's own reference must point at that same instance.
        assertSame(widget.mapFragment, widget.childFragmentManager.findFragmentById(R.id.mapFragmentHolder))
        // With no override, the style comes from the global SDK configuration's styleJsonUrl.
        assertEquals(pointr.configurationManager!!.globalConfiguration.sdkConfiguration.styleJsonUrl, style.uri)
        // The four widget sources must exist and be listed in exactly this order.
        assertEquals(listOf("source_ptr", "source_selected_ptr", "source_annotations_ptr", "source_path_ptr"), style.sources.map { it.id })
        assertEquals(listOf("mapDidStartLoading", "mapDidEndLoading"), events.map { it.name })
        // a later full render (new tiles after a pan) is no new load
        val renderer = ReflectionHelpers.getField<Any>(map.mapView, "mapChangeReceiver")
        // Calls the map-change receiver's finished-rendering callback by reflection with true,
        // simulating another full render. The event list must stay unchanged.
        ReflectionHelpers.callInstanceMethod<Any>(renderer, "onDidFinishRenderingMap", from(Boolean::class.javaPrimitiveType, true))
        settle(100)
        assertEquals(listOf("mapDidStartLoading", "mapDidEndLoading"), events.map { it.name })
        // The highlight queued before loading has now run, so the selected source holds exactly
        // poi-coffee.
        val selected = style.getSourceAs<GeoJsonSource>("source_selected_ptr")!!.querySourceFeatures(null)
        assertEquals(listOf("poi-coffee"), selected.map { it.getStringProperty("fid") })
        // The loader was still visible when the end-of-loading event fired and has since been
        // hidden.
        assertEquals(View.VISIBLE, loaderSeen())
        val binding = widget.mapWidgetBinding
        assertEquals(View.GONE, binding.loader.visibility)
        // the default configuration shows every part
        assertNotNull(widget.childFragmentManager.findFragmentById(R.id.searchFragmentHolder))
        for (part in listOf(binding.exitButton, binding.trackingModeButton, binding.poiDetailsView, binding.pathFindingView, binding.routeSummaryView)) {
            assertEquals(View.VISIBLE, part.visibility)
        }
        // The location, tracking-mode and path workers and the level selector handler exist with
        // the default flags. The next test shows them null when the flags are off.
        assertNotNull(map.locationWorker)
        assertNotNull(map.trackingModeWorker)
        assertNotNull(map.pathWorker)
        assertNotNull(widget.levelSelectorEventsHandler)
    }

    @Test
    fun configurationFlagsLeaveTheirPartsOut() {
        // Switches every optional part off at once, so a single test covers each flag.
        val configuration = PTRMapWidgetConfiguration().apply {
            isSearchEnabled = false
            isExitButtonShown = false
            isLoadingViewEnabled = false
            isBuildingLevelSelectorEnabled = false
            isRouteSummaryEnabled = false
            locationEnabled = false
            pathFindingEnabled = false
            poiDetailViewEnabled = false
            mapTrackingModeButtonEnabled = false
            mapTrackingModeHandlerEnabled = false
        }
        lateinit var loaderSeen: () -> Int?
        open(configuration) { loaderSeen = loaderAtEndOfLoading() }
        assertEquals(listOf("mapDidStartLoading", "mapDidEndLoading"), events.map { it.name })
        // With the loading view disabled, the loader is already GONE at the end of loading.
        assertEquals(View.GONE, loaderSeen())
        assertNull(widget.searchFragment)
        assertNull(widget.childFragmentManager.findFragmentById(R.id.searchFragmentHolder))
        val binding = widget.mapWidgetBinding
        // arButton is checked here too: with these flags it is GONE along with the other parts.
        for (part in listOf(binding.exitButton, binding.trackingModeButton, binding.arButton, binding.poiDetailsView, binding.pathFindingView, binding.routeSummaryView)) {
            assertEquals(View.GONE, part.visibility)
        }
        assertNull(map.locationWorker)
        assertNull(map.trackingModeWorker)
        assertNull(map.pathWorker)
        assertNull(widget.levelSelectorEventsHandler)
    }

    /** Whether the map moves to a place asked for, as the camera manager serves it. */
    private fun cameraFollows(widget: PTRMapWidgetFragment): Boolean {
        // Uses a fixed point and zoom. LatLng equality is exact, so the camera must land on the
        // point itself.
        widget.mapFragment!!.scrollToLocation(GeoPoint(51.4997, -0.1015), 20.0)
        settle(300)
        // A null anywhere in the chain gives false instead of throwing, so a map fragment without
        // a map simply fails the check.
        return widget.mapFragment!!.mapBoxMap?.get()?.cameraPosition?.target == LatLng(51.4997, -0.1015)
    }

    @Test
    fun backFromTheBackStackTheWidgetKeepsOneSearchAndItsMapFollowsCallsAgain() {
        open()
        val fragments = activity.get().supportFragmentManager
        // Replaces the whole content with a blank fragment on the back stack, which takes the
        // widget's view down. Popping the back stack brings the view back.
        fragments.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
        settle()
        fragments.popBackStack()
        settle()
        // Rebuilding the view must not add a second SearchFragment to the child fragments.
        assertEquals(1, widget.childFragmentManager.fragments.count { it is SearchFragment })
        // Calls made to the map after the view is rebuilt must still move the camera.
        assertEquals(true, cameraFollows(widget))
        // The widget's tracking button must be the one in the rebuilt binding, not a view left
        // over from before.
        assertSame(widget.mapWidgetBinding.trackingModeButton, widget.mapTrackingModeButton)
    }

    @Test
    fun aWidgetTheSystemRecreatesTakesBackItsRestoredMap() {
        open()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // The system-style recreate rebuilds the activity and restores its fragments from saved
        // state.
        activity.recreate()
        settle()
        // The restored widget is a new instance, so it is looked up again by its tag.
        val recreated = activity.get().supportFragmentManager.findFragmentByTag(PTRMapWidgetFragment.NEW_MAP_WIDGET_FRAGMENT_TAG) as PTRMapWidgetFragment
        // Its mapFragment must be the restored fragment in mapFragmentHolder, not a second one
        // created beside it.
        assertSame(recreated.childFragmentManager.findFragmentById(R.id.mapFragmentHolder), recreated.mapFragment)
        assertEquals(1, recreated.childFragmentManager.fragments.count { it is SearchFragment })
        assertEquals(true, cameraFollows(recreated))
    }

    /** The configuration's style URL, as a content update would set it. */
    private fun setStyleUrl(url: String) {
        // An update that carries only styleJsonUrl, set through setString by reflection.
        val update = MutableConfiguration()
        ReflectionHelpers.callInstanceMethod<Any>(update.sdkConfiguration, "setString",
            from(String::class.java, "styleJsonUrl"), from(String::class.java, url))
        // Applied through the configuration manager, so later style loads read the new URL.
        pointr.configurationManager!!.updateRuntimeConfiguration(update)
    }

    @Test
    fun emptyStyleUrlShowsTheErrorDialogWhoseRetryLoadsTheMap() {
        // The URL is set inside open's block, so the very first load meets it.
        open { setStyleUrl("") }
        // The failure event carries the exception as its first argument, and its message is the
        // text the dialog shows.
        val failure = events("mapDidFailToLoad").single().args[0] as Exception
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(true, dialog.isShowing)
        assertEquals(failure.message, dialog.findViewById<TextView>(R.id.ptrDialogBigTv)!!.text.toString())
        // After the failure the map has no style.
        assertNull(map.mapBoxMap?.get()?.style)

        // The URL is set before retry is pressed, so the retried load reads the new one.
        setStyleUrl("asset://styles/indoor.json")
        dialog.findViewById<View>(R.id.primaryPtrDialogButton)!!.performClick()
        settle()
        assertEquals(false, dialog.isShowing)
        // The retry ends in a fresh mapDidEndLoading, and the style comes from the new URL.
        assertEquals("mapDidEndLoading", events.last().name)
        assertEquals("asset://styles/indoor.json", style.uri)
    }
}
