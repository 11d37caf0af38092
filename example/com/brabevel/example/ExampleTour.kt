/*
 * Drives ExampleActivity until its map has finished loading and the SDK has reported
 * FAILED_VALIDATION, or until three seconds of wall time have passed. It then collects the SDK
 * state, the map style and the events, and saves a screenshot and a log. Only after that does it
 * fail if no style was loaded.
 */
package com.brabevel.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.brabevel.core.management.Pointr
import com.brabevel.core.map.views.PTRMapWidgetFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Runs the example app under Robolectric: a program, not a test (its name matches none of surefire's
 * default includes, so `mvn test` skips it). Start it with
 * `mvn -B test -Dtest=ExampleTour -Dsurefire.failIfNoSpecifiedTests=false`. It launches
 * [ExampleActivity], lets the looper run, prints the states and events the app saw and writes
 * target/example/screen.png and target/example/events.log (folder: -Dexample.out).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleTour {
    @Test
    fun run() {
        // The folder comes from the example.out system property, is resolved to an absolute path
        // and is created if absent.
        val out = File(System.getProperty("example.out", "target/example")).absoluteFile.also { it.mkdirs() }
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = controller.get()
        // the map and the widget work on the main looper and on their own threads: let both run
        val end = System.currentTimeMillis() + 3000
        // Each pass advances the main looper's clock by 100 ms and sleeps 20 ms of real time so
        // the map's own threads can progress. If either condition is never met, the loop ends
        // after 3000 ms of real time.
        while (System.currentTimeMillis() < end &&
            !(activity.events.any { it.startsWith("map did end") } && activity.events.contains("state ${Pointr.State.FAILED_VALIDATION}"))) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // One more second of looper time lets callbacks posted after the last event run before
        // anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // The cast fails the run if no fragment carries the widget tag.
        val widget = activity.supportFragmentManager.findFragmentByTag(PTRMapWidgetFragment.NEW_MAP_WIDGET_FRAGMENT_TAG)
            as PTRMapWidgetFragment
        val style = widget.mapFragment?.mapBoxMap?.get()?.style
        val lines = ArrayList<String>()
        lines += "SDK state: ${Pointr.getPointr()?.state}"
        lines += "map style: ${style?.uri} (${style?.layers?.size} layers; sources ${style?.sources?.map { it.id }})"
        lines += "events the app saw:"
        // Iterating a synchronized list needs its lock, because SDK threads may still be adding
        // events.
        synchronized(activity.events) { activity.events.forEach { lines += "  $it" } }

        val root = activity.window.decorView
        // The bitmap takes the decor view's size; at xhdpi, the configured 360x640 dp screen is
        // 720x1280 pixels.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val screen = File(out, "screen.png")
        screen.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val log = File(out, "events.log")
        log.writeText(lines.joinToString("\n", postfix = "\n"))

        lines.forEach { println("EXAMPLE $it") }
        println("EXAMPLE wrote $screen (${bmp.width}x${bmp.height}) and $log")
        // This is checked only after the screenshot and log are written, so both files exist even
        // when the style is missing.
        check(style != null) { "the map did not load its style" }
        controller.pause().stop().destroy()
        Pointr.getPointr()?.stop()
    }
}
