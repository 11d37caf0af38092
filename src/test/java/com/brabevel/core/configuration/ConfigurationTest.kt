/*
 * Checks that a started SDK serves the global configuration loaded from its test content, and that
 * a lookup by identifier can override a global value. It also checks that a runtime update changes
 * only the fields it sets, tells listeners once, and shows up in both the global and the
 * per-identifier configuration.
 */
package com.brabevel.core.configuration

import com.brabevel.TestCore
import com.brabevel.core.management.ConfigurationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    /**
     * Runs after every test, so each test builds a fresh SDK instance instead of sharing one
     * already started.
     */
    @After
    fun tearDown() = TestCore.reset()

    @Test
    fun configurationIsServedByFactorAndUpdatedAtRuntime() {
        val pointr = TestCore.with()
        pointr.start()
        val manager = pointr.configurationManager!!
        val global = manager.globalConfiguration
        assertEquals("asset://styles/indoor.json", global.sdkConfiguration.styleJsonUrl)
        assertEquals(listOf("8A3C2E10-5B7D-4C1F-9E26-3D4A5B6C7D8E"), global.sdkConfiguration.uuidList)
        assertEquals(1100, global.geofenceManagerConfiguration.scanPeriodForeground)
        assertTrue(global.positionManagerConfiguration.isValid)
        assertEquals(3f, global.pathManagerConfiguration.arrivalThresholdInMetres)
        // Lookup 20 answers 5 while lookup 10 answers the global 3, so the result for an
        // identifier can differ from the global value.
        assertEquals(5f, manager.getConfiguration(20).pathManagerConfiguration.arrivalThresholdInMetres)
        assertEquals(3f, manager.getConfiguration(10).pathManagerConfiguration.arrivalThresholdInMetres)

        var updates = 0
        manager.addListener(object : ConfigurationManager.Listener {
            override fun onConfigurationUpdate() { updates++ }
        })
        // The update is an empty MutableConfiguration with only two fields set; the asserts below
        // show unset fields leave the current values alone.
        val update = MutableConfiguration()
        update.pathManagerConfiguration.setArrivalThresholdInMetres(4f)
        update.positionManagerConfiguration.setIsGpsTrackingEnabledInForeground(false)
        manager.updateRuntimeConfiguration(update)
        // One updateRuntimeConfiguration call must notify the listener exactly once.
        assertEquals(1, updates)
        assertEquals(4f, manager.globalConfiguration.pathManagerConfiguration.arrivalThresholdInMetres)
        // The runtime value wins even for identifier 20, which held its own 5 before the update.
        assertEquals(4f, manager.getConfiguration(20).pathManagerConfiguration.arrivalThresholdInMetres)
        assertFalse(manager.globalConfiguration.positionManagerConfiguration.isGpsTrackingEnabledInForeground)
        // The beacon silence time was never set on the update, so it keeps its earlier value of 5.
        assertEquals(5f, manager.globalConfiguration.positionManagerConfiguration.beaconSilenceTimeInSeconds)
    }
}
