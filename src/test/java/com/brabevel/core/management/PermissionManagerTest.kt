/*
 * Checks the permission and service states PermissionManager reports, the requests it makes to
 * activities and the system, and which listener callbacks fire. Callbacks go into a blocking
 * queue, so tests wait with poll timeouts for events delivered off the test thread, and a null
 * poll shows nothing more arrived. Each test starts the SDK through started(), which registers the
 * shared listener. tearDown also resets the settings client stub, so a failure set in one test
 * cannot reach the next.
 */
package com.brabevel.core.management

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import com.brabevel.TestCore
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationSettingsStatusCodes
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.gms.ShadowSettingsClient
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** J14: permission and service states, requests, and what listeners are told. */
@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Holds each callback's argument in arrival order, plus a fixed marker string for the camera
     * grant; callers tell the events apart by type.
     */
    private val events = LinkedBlockingQueue<Any>()
    private val listener = object : PermissionManager.Listener {
        override fun onBluetoothServiceStateUpdate(bluetoothServiceState: BluetoothServiceState) { events.add(bluetoothServiceState) }
        override fun onLocationServiceStateUpdate(locationServiceState: Boolean) { events.add(locationServiceState) }
        override fun onBluetoothPermissionGranted(bluetoothPermissionState: BluetoothPermissionState) { events.add(bluetoothPermissionState) }
        override fun onLocationPermissionGranted(locationPermissionState: LocationPermissionState) { events.add(locationPermissionState) }
        override fun onCameraPermissionGranted() { events.add("camera") }
    }

    @After
    fun tearDown() {
        TestCore.reset()
        ShadowSettingsClient.reset()
    }

    /**
     * Builds and starts the SDK, then registers the shared listener on its permission manager
     * before returning it.
     */
    private fun started(): PermissionManager {
        val pointr = TestCore.with()
        pointr.start()
        return pointr.permissionManager!!.also { it.addListener(listener) }
    }

    @Test
    fun aGrantReachesTheListener() {
        val permissionManager = started()
        // Before any grant, the state is Indeterminate rather than a denial.
        assertEquals(LocationPermissionState.Indeterminate, permissionManager.locationPermissionState)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // On the default SDK level, fine location alone gives WhileInUse, and the listener hears
        // it within 5 s without any request being made.
        assertEquals(LocationPermissionState.WhileInUse, events.poll(5, TimeUnit.SECONDS))
        assertEquals(LocationPermissionState.WhileInUse, permissionManager.locationPermissionState)
    }

    @Test
    fun belowQOnlyFineLocationCountsAsAlways() {
        val permissionManager = started()
        val sdk = Build.VERSION.SDK_INT
        // Forced to P, below Q, where no separate background location permission exists; the
        // restore in finally keeps later tests on the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            assertEquals(LocationPermissionState.Indeterminate, permissionManager.locationPermissionState)
            assertFalse(permissionManager.hasLocationPermissionAlwaysOrWhileInUse)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            // The state is read live from the current SDK level, so the grant made after start
            // already counts as Always.
            assertEquals(LocationPermissionState.Always, permissionManager.locationPermissionState)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun afterStopAndStartAGrantReachesTheListenerOnce() {
        val permissionManager = started()
        val pointr = Pointr.getPointr()!!
        pointr.stop()
        pointr.start()
        // Whether or not the listener survived the restart, the single grant below must produce
        // one camera event and nothing more within 300 ms.
        permissionManager.addListener(listener)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals("camera", events.poll(5, TimeUnit.SECONDS))
        assertNull(events.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun bluetoothIsEnabledOnlyWithItsPermissionsAndItsStateIsReported() {
        BluetoothAdapter.getDefaultAdapter().disable()
        val permissionManager = started()
        assertEquals(BluetoothPermissionState.Indeterminate, permissionManager.bluetoothPermissionState)
        // Without the Bluetooth permissions, the service request starts no activity.
        permissionManager.requestBluetoothService()
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        assertEquals(BluetoothPermissionState.Granted, permissionManager.bluetoothPermissionState)
        // Other events may be queued first, so the queue is drained until the first
        // BluetoothPermissionState.
        assertEquals(BluetoothPermissionState.Granted, generateSequence { events.poll(5, TimeUnit.SECONDS) }.first { it is BluetoothPermissionState })
        permissionManager.requestBluetoothService()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).nextStartedActivity.action)

        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        TestCore.idle()
        // Collects everything polled up to the service state, so the check below can catch a
        // second permission event among them.
        val seen = ArrayList<Any>()
        assertEquals(BluetoothServiceState.On, generateSequence { events.poll(5, TimeUnit.SECONDS) }.onEach { seen += it }.first { it is BluetoothServiceState })
        // the pair, granted together, is told once
        assertEquals(emptyList<Any>(), seen.filterIsInstance<BluetoothPermissionState>())
    }

    @Test
    fun locationSettingsAreResolvedAndPermissionsRequestedInTurn() {
        val permissionManager = started()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Turning location off must reach the listener as a false service state.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        TestCore.idle()
        assertEquals(false, events.poll(5, TimeUnit.SECONDS))
        val resolution = PendingIntent.getActivity(app, 0, Intent("resolve"), PendingIntent.FLAG_IMMUTABLE)
        // The settings client stub fails with a resolvable exception, so requestLocationService
        // must start the resolution on the activity; its request code is asserted as 42191.
        ShadowSettingsClient.setFailure(ResolvableApiException(Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, resolution)))
        permissionManager.requestLocationService(activity)
        TestCore.idle()
        assertEquals(42191, shadowOf(activity).lastIntentSenderRequest.requestCode)

        // "Always" is asked only once "while in use" is granted
        permissionManager.requestLocationPermissionForAlways(activity, 5)
        // A null last request shows the Always request issued nothing.
        assertNull(shadowOf(activity).lastRequestedPermission)
        permissionManager.requestLocationPermissionForWhileInUse(activity, 6)
        // The WhileInUse request asks for ACCESS_FINE_LOCATION alone and passes on the caller's
        // request code.
        assertEquals(6, shadowOf(activity).lastRequestedPermission.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
