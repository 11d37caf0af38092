/*
 * Verifies that app lifecycle, battery, connectivity and feature availability are passed on to the
 * native core, read back through the NativeCore stub. Activity transitions and the process
 * lifecycle owner drive lifecycle; system broadcasts drive battery, Bluetooth and location;
 * connectivity comes from calling the shadow's registered network callbacks directly.
 * TestCore.idle lets queued work run before the stub is read. eventually polls wherever delivery
 * happens on another thread.
 */
package com.brabevel.core.management

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.brabevel.TestCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.core.NativeCore
import java.util.concurrent.TimeUnit

/** J15: app state, battery, connectivity and feature availability reach the core with the codes the code sends. */
@RunWith(RobolectricTestRunner::class)
class CoreReportingTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        TestCore.reset()
        // The process lifecycle is a process singleton: back to where a new process starts
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.INITIALIZED
    }

    /**
     * Polls every 10 ms for up to 5 s, then asserts once more, so a condition that never holds
     * fails the test instead of ending the loop silently.
     */
    private fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(condition())
    }

    @Test
    fun appLifecycleAndBatteryReachTheCore() {
        // What the platform does at process start with lifecycle-process's provider, which Robolectric leaves to tests
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val pointr = TestCore.with()
        val states = mutableListOf<Int>()
        pointr.appStateManager.addListener(object : AppStateManager.Listener {
            override fun onAppStateManagerChangeState(newState: Int, oldState: Int) {
                states.add(newState)
            }
        })
        // Idling first lets the listener hear the process start-up states before any activity is
        // driven.
        TestCore.idle()
        // The activity goes through create, start, resume, pause and stop; together with the
        // start-up states this yields the five codes asserted below, in that order.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        // ProcessLifecycleOwner sends pause and stop only after a delay, so the main looper is
        // advanced a second for them to arrive.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(listOf(1, 7, 2, 8, 3), states)

        pointr.start()
        // A sticky broadcast keeps the status for a receiver registered later; level 45 on scale
        // 100 is expected to reach the core as 0.45.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100))
        // The power-connected broadcast follows the sticky status, and the charging code the core
        // then holds is asserted as 3.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        TestCore.idle()
        val core = NativeCore.current()
        assertEquals(0.45f, core.batteryLevel(), 0.001f)
        assertEquals(3, core.chargingStatus())
    }

    @Test
    fun networkLossReachesTheCoreUntilStop() {
        val pointr = TestCore.with()
        pointr.start()
        val core = NativeCore.current()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork!!
        // Every registered callback is told that the active network is lost, and the stub must
        // then report no internet.
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        assertFalse(core.hasInternet()!!)
        // stop has to unregister the proxy's callbacks, leaving the shadow's list empty.
        pointr.stop()
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun featureAvailabilityIsReportedOnRunningAndFollowsBluetoothAndLocationServices() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Bluetooth is disabled and the GPS provider enabled before the SDK runs, so the first
        // report reflects both.
        BluetoothAdapter.getDefaultAdapter().disable()
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        TestCore.running()
        val core = NativeCore.current()
        // BLE off (2), location services on (3), location permission while in use (4), AR add-on installed (14)
        assertEquals(mapOf(2 to 2, 1 to 3, 3 to 4, 6 to 14), core.featureStates())

        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        TestCore.idle()
        // Feature 2 must move from 2 to 3 once Bluetooth is on; delivery is on another thread,
        // hence the polling. Feature 1 must then read 2 after GPS is turned off.
        eventually { core.featureStates()[2] == 3 }
        assertEquals(2, core.featureStates()[1])
    }
}
