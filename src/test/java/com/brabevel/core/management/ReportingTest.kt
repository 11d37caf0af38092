package com.brabevel.core.management

import android.content.Intent
import android.os.BatteryManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.brabevel.TestCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.core.NativeCore

@RunWith(RobolectricTestRunner::class)
class ReportingTest {
    @After
    fun tearDown() = TestCore.reset()

    @Test
    fun appStateBatteryConnectivityAndFeaturesReachTheCore() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
            .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val pointr = TestCore.running()
        val core = NativeCore.current()
        assertEquals(0.4f, core.batteryLevel(), 0.001f)
        assertEquals(3, core.chargingStatus())
        assertEquals(true, core.hasInternet())
        assertTrue(core.featureStates().isNotEmpty())

        val changes = mutableListOf<Pair<Int, Int>>()
        pointr.appStateManager.addListener(object : AppStateManager.Listener {
            override fun onAppStateManagerChangeState(newState: Int, oldState: Int) { changes += newState to oldState }
        })
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        assertEquals(2, pointr.appStateManager.getAppState())
        assertEquals(listOf(1 to 0, 7 to 1, 2 to 7), changes)
    }
}
