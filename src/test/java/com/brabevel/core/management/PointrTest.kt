package com.brabevel.core.management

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
        assertTrue(File(filesDir, "PointrContent-dev.zip").isFile)
        assertTrue(File(filesDir, "cacert.pem").isFile)
        TestCore.with()
        assertSame(pointr, Pointr.getPointr())
        assertEquals(Pointr.State.OFF, pointr.state)
    }

    @Test
    fun startEndsInFailedValidationAndStopTurnsOff() {
        val pointr = TestCore.with()
        assertNull(pointr.poiManager)
        val failed = CountDownLatch(1)
        pointr.addListener(object : PointrListener {
            override fun onStateUpdated(state: Pointr.State) {
                if (state == Pointr.State.FAILED_VALIDATION) failed.countDown()
            }
        })
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply {
            httpProxy = ProxyInfo.buildDirectProxy("proxy.example", 8080)
        })
        pointr.start()
        assertEquals("proxy.example:8080", NativeCore.current().networkProxy())
        assertTrue(failed.await(5, TimeUnit.SECONDS))
        assertEquals(Pointr.State.FAILED_VALIDATION, pointr.state)
        assertEquals(-1L, pointr.keyValueStore.getLong("POINTR_STATE"))
        assertNotNull(pointr.poiManager)
        assertTrue(pointr.siteManager!!.sites.isEmpty())
        pointr.stop()
        assertEquals(Pointr.State.OFF, pointr.state)
        assertEquals(0L, pointr.keyValueStore.getLong("POINTR_STATE"))
        assertNull(pointr.siteManager)
    }
}
