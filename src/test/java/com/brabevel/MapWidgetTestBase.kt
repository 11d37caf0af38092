package com.brabevel

import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.models.PTRMapViewBounds
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.viewmodels.PTRMapWidgetConfiguration
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.maplibre.ShadowLayer
import stubs.maplibre.ShadowNativeMapView
import java.time.Duration
import java.util.Collections

/** The host of the widget in tests: an app's Activity with the Material theme the widget's views need. */
class WidgetHostActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
    }
}

/**
 * Base of tests that drive the map widget as an app shows it, behind the licence check: [open] starts
 * the SDK with the example content and takes it past the refused licence ([TestCore.running]), then an
 * Activity shows `PTRMapWidgetFragment.newInstance(configuration)` with `show(...)` and the looper runs
 * until the map has loaded the example style. [events] records what the widget tells an app's
 * MapEventsListener; [settle] lets the main looper and the widget's own threads run; [tap] taps the map.
 * The @After closes the Activity and resets the SDK and the map stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class MapWidgetTestBase {
    protected lateinit var pointr: Pointr
    protected lateinit var activity: ActivityController<WidgetHostActivity>
    protected lateinit var widget: PTRMapWidgetFragment

    protected val map: PTRMapFragment get() = widget.mapFragment!!
    protected val mapboxMap: MapboxMap get() = map.mapBoxMap!!.get()!!
    protected val style: Style get() = mapboxMap.style!!

    /** One MapEventsListener call: the method's name and its arguments after the map fragment. */
    data class MapEvent(val name: String, val args: List<Any?>)

    /** Every MapEventsListener call the widget made to the app's listener, in order. */
    protected val events: MutableList<MapEvent> = Collections.synchronizedList(ArrayList())

    protected fun events(name: String): List<MapEvent> = synchronized(events) { events.filter { it.name == name } }

    private val recorder = object : MapEventsListener {
        fun add(name: String, vararg args: Any?) { events.add(MapEvent(name, args.toList())) }
        override fun mapDidStartLoading(mapFragment: PTRMapFragment) = add("mapDidStartLoading")
        override fun mapDidEndLoading(mapFragment: PTRMapFragment) = add("mapDidEndLoading")
        override fun mapDidFailToLoad(mapFragment: PTRMapFragment, failure: Exception) = add("mapDidFailToLoad", failure)
        override fun mapDidReceiveTapOnPoi(mapFragment: PTRMapFragment, poi: Poi) = add("mapDidReceiveTapOnPoi", poi)
        override fun mapDidReceiveTap(mapFragment: PTRMapFragment, tappedLocation: CalculatedLocation) = add("mapDidReceiveTap", tappedLocation)
        override fun mapDidReceiveTapOnMarker(marker: PTRMapViewMarker) = add("mapDidReceiveTapOnMarker", marker)
        override fun mapDidChangeLevel(mapFragment: PTRMapFragment, level: Level, shouldZoomToLevel: Boolean) = add("mapDidChangeLevel", level)
        override fun mapDidChangeTrackingMode(mapFragment: PTRMapFragment, previousTrackingMode: MapTrackingMode, newTrackingMode: MapTrackingMode) =
            add("mapDidChangeTrackingMode", previousTrackingMode, newTrackingMode)
        override fun mapDidDetectFocusedSite(mapFragment: PTRMapFragment, site: Site?, buildings: List<Building>) = add("mapDidDetectFocusedSite", site, buildings)
        override fun mapDidDetectVisibleSites(mapFragment: PTRMapFragment, site: List<Site>, buildings: List<Building>) = add("mapDidDetectVisibleSites", site, buildings)
        override fun mapDidScrollTo(mapFragment: PTRMapFragment, bounds: PTRMapViewBounds) = add("mapDidScrollTo", bounds)
        override fun mapDidRotate(mapFragment: PTRMapFragment, rotationalDirection: Double) = add("mapDidRotate", rotationalDirection)
        override fun mapDidZoom(mapFragment: PTRMapFragment, zoomValue: Double) = add("mapDidZoom", zoomValue)
        override fun mapDidReceiveFling(mapFragment: PTRMapFragment) = add("mapDidReceiveFling")
        override fun mapDidChangeRegion(mapFragment: PTRMapFragment, animated: Boolean) = add("mapDidChangeRegion", animated)
    }

    /**
     * Starts the SDK behind the licence check, shows the widget with [configuration] in a new
     * [WidgetHostActivity], runs [beforeLoad] (the widget is committed but nothing has run yet: a place
     * for configuration changes and calls the widget must queue) and lets the map load.
     */
    protected fun open(
        configuration: PTRMapWidgetConfiguration = PTRMapWidgetConfiguration(),
        beforeLoad: () -> Unit = {}
    ): PTRMapWidgetFragment {
        pointr = TestCore.running()
        activity = Robolectric.buildActivity(WidgetHostActivity::class.java).setup()
        widget = PTRMapWidgetFragment.newInstance(configuration).also { it.addListener(recorder) }
            .show(activity.get().supportFragmentManager, android.R.id.content)
        beforeLoad()
        settle()
        return widget
    }

    /** Lets [millis] of clock pass on the main looper in small steps, giving the widget's threads time to run. */
    protected fun settle(millis: Long = 1000) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((millis / 50).toInt()) {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        looper.idle()
    }

    /** Taps the map at a place, as a finger does (a single tap is confirmed after the double-tap timeout). */
    protected fun tap(at: LatLng) {
        val p = mapboxMap.projection.toScreenLocation(at)
        val now = SystemClock.uptimeMillis()
        val view = map.mapView
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0))
        settle(500)
    }

    protected fun site(): Site = pointr.siteManager!!.getSite(1)!!
    protected fun building(id: Int): Building = site().buildings.first { it.internalIdentifier == id }
    protected fun level(buildingId: Int, index: Int): Level = building(buildingId).levels.first { it.index == index }

    @After
    fun closeWidget() {
        try {
            if (::activity.isInitialized) activity.pause().stop().destroy()
            settle(100)
        } finally {
            TestCore.reset()
            ShadowNativeMapView.reset()
            ShadowLayer.reset()
            MapCameraManager.isDispatching.set(false)
        }
    }
}
