/*
 * Covers the SDK entry point's life cycle. Building copies the bundled content archive and a
 * certificate file into filesDir, and a second build keeps the same singleton. Start, run with the
 * test content, passes through configuring and validating into failed validation, and stop turns
 * the SDK off again and drops its site manager. It also checks that listeners get state changes in
 * order and that a proxy set on the active network reaches the core. A further check covers stop
 * on an app whose service starts always fail.
 */
package com.brabevel.core.management

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.ProxyInfo
import com.brabevel.TestCore
import com.brabevel.core.management.interfaces.PointrListener
import com.brabevel.core.management.models.PointrEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.core.NativeCore
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PointrTest {
    @After
    fun tearDown() = TestCore.reset()

    @Test
    fun withCopiesContentAndBuildsTheSdk() {
        val pointr = TestCore.with(PointrEnvironment.DEV)
        val filesDir = RuntimeEnvironment.getApplication().filesDir
        // The DEV environment gives the copied archive a dev suffix.
        assertTrue(File(filesDir, "PointrContent-dev.zip").isFile)
        assertTrue(File(filesDir, "cacert.pem").isFile)
        // A second with() leaves the existing instance in place; it is not replaced.
        TestCore.with()
        assertSame(pointr, Pointr.getPointr())
        assertEquals(Pointr.State.OFF, pointr.state)
    }

    @Test
    fun startEndsInFailedValidationAndStopTurnsOff() {
        val pointr = TestCore.with()
        // Managers such as poiManager are absent until start.
        assertNull(pointr.poiManager)
        val seen = java.util.Collections.synchronizedList(mutableListOf<Pointr.State>())
        // One count for each of the three states expected from start.
        val failed = CountDownLatch(3)
        pointr.addListener(object : PointrListener {
            override fun onStateUpdated(state: Pointr.State) {
                // the first told takes longest, and still the others come after it
                if (state == Pointr.State.CONFIGURING) Thread.sleep(300)
                seen.add(state)
                failed.countDown()
            }
        })
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The proxy is set on the active network's link properties before start, so the core
        // should receive it as host:port.
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply {
            httpProxy = ProxyInfo.buildDirectProxy("proxy.example", 8080)
        })
        pointr.start()
        assertEquals("proxy.example:8080", NativeCore.current().networkProxy())
        assertTrue(failed.await(5, TimeUnit.SECONDS))
        // each change reaches the listener once, with the state it was made with, in the order made
        assertEquals(listOf(Pointr.State.CONFIGURING, Pointr.State.VALIDATING, Pointr.State.FAILED_VALIDATION), seen)
        assertEquals(Pointr.State.FAILED_VALIDATION, pointr.state)
        // The state is also stored under POINTR_STATE, read back here as -1 after failed
        // validation and 0 after stop.
        assertEquals(-1L, pointr.keyValueStore.getLong("POINTR_STATE"))
        // Managers created during start remain after a failed validation; the site list is simply
        // empty.
        assertNotNull(pointr.poiManager)
        assertTrue(pointr.siteManager!!.sites.isEmpty())
        pointr.stop()
        assertEquals(Pointr.State.OFF, pointr.state)
        assertEquals(0L, pointr.keyValueStore.getLong("POINTR_STATE"))
        assertNull(pointr.siteManager)
    }

    /** From API 26 an app in the background may not start a service that is not running. */
    class BackgroundApp : Application() {
        /**
         * Every service start throws, so start and stop here must cope with a service that never
         * ran.
         */
        override fun startService(service: Intent): ComponentName? = throw IllegalStateException("app is in background")
    }

    /**
     * Robolectric runs this test with BackgroundApp as the application, so each service start the
     * SDK tries fails.
     */
    @Test
    @Config(application = BackgroundApp::class)
    fun stopInTheBackgroundAfterAPlainStartTurnsOff() {
        val pointr = TestCore.with()
        pointr.start()
        pointr.stop()
        assertEquals(Pointr.State.OFF, pointr.state)
    }
}
