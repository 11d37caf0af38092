/*
 * Acts as the host app of the SDK in one activity. onCreate configures Pointr with the bundled
 * content, registers the activity as a state listener, starts the SDK and, on a fresh start, shows
 * the map widget over the whole content area and listens to its map events. Every callback only
 * appends a line to events, which ExampleTour polls and prints. onDestroy unregisters from the
 * SDK.
 */
package com.brabevel.example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.interfaces.PointrListener
import com.brabevel.core.management.models.PTRParams
import com.brabevel.core.management.models.PointrEnvironment
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.nativecore.wrappers.Plog
import stubs.core.ExampleContent
import java.io.ByteArrayInputStream
import java.util.Collections

/**
 * The example app's one screen, doing an app's part and no more: it starts the SDK with the example
 * content (example/resources), listens to its state and shows the map widget full screen.
 * The licence stand-in refuses every key, so the SDK ends in FAILED_VALIDATION; the map still loads
 * the style named by the content's configuration. Run by [ExampleTour].
 */
class ExampleActivity : FragmentActivity(), PointrListener, MapEventsListener {

    /** What the app saw, in order: SDK states (from the SDK's threads) and map events. */
    val events: MutableList<String> = Collections.synchronizedList(ArrayList())

    override fun onCreate(savedInstanceState: Bundle?) {
        // The widget's Material views need a Material theme
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        // super.onCreate runs after setTheme, so any views it restores or inflates already use
        // that theme.
        super.onCreate(savedInstanceState)

        // An app bundles its content zip; here the stand-in zips the example content
        Pointr.with(
            applicationContext,
            PTRParams(Plog.LogLevel.WARNING, PointrEnvironment.PROD, "example-licence-key",
                ExampleContent.zip(), ByteArrayInputStream(ByteArray(0)))
        )
        // If no instance exists after with, the activity returns here and shows no map.
        val pointr = Pointr.getPointr() ?: return
        // The listener is registered before start, so even the first state change is recorded.
        pointr.addListener(this)
        pointr.start()

        // After a recreation the fragment manager restores the widget itself, so the widget is
        // only added on a fresh start.
        if (savedInstanceState == null) {
            PTRMapWidgetFragment.newInstance()
                .show(supportFragmentManager, android.R.id.content)
                .addListener(this)
        }
    }

    override fun onDestroy() {
        // Unregistering means later state updates no longer reach this destroyed activity.
        Pointr.getPointr()?.removeListener(this)
        super.onDestroy()
    }

    override fun onStateUpdated(state: Pointr.State) {
        events.add("state $state")
    }

    override fun mapDidStartLoading(mapFragment: PTRMapFragment) {
        events.add("map did start loading")
    }

    override fun mapDidEndLoading(mapFragment: PTRMapFragment) {
        events.add("map did end loading (zoom ${mapFragment.zoomLevel})")
    }

    override fun mapDidFailToLoad(mapFragment: PTRMapFragment, failure: Exception) {
        events.add("map did fail to load: ${failure.message}")
    }
}
