/*
 * Starts a real core through TestCore and drives it only through Android interfaces as Robolectric
 * shadows them: BLE scan results, adapter-state broadcasts, a scan's pending intent, the fused
 * location client, the geofencing client, process lifecycle events and sensor events. setUp grants
 * features and permissions and enables the adapter before each test, and a test that needs
 * otherwise changes one before calling running(). tearDown resets the core and both Play-services
 * shadows. Work happens on other threads, so tests poll with await, which keeps advancing the main
 * looper, and collect states and strings in a thread-safe list.
 */
package com.brabevel.core.positioning

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brabevel.TestCore
import com.brabevel.core.bluetooth.models.RawBeaconData
import com.brabevel.core.geofence.GeofenceEvent
import com.brabevel.core.management.GeofenceManager
import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.internal.LocationDataSupplierImpl
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.PositioningTypes
import com.brabevel.core.positioning.model.PositioningTypes.PositioningServiceState
import com.brabevel.core.positioning.model.PositioningTypes.PositioningServiceState.PositioningServiceError
import com.brabevel.core.positioning.model.PositioningTypes.PositioningServiceState.PositioningServiceNoBluetooth
import com.brabevel.core.positioning.model.PositioningTypes.PositioningServiceState.PositioningServiceOK
import com.brabevel.core.receiver.BluetoothStateChangeReceiver
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import stubs.core.NativeCore
import stubs.gms.ShadowFusedLocationProviderClient
import stubs.gms.ShadowGeofencingClient
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** BLE, GPS, Play-services geofences and sensors fed into the core through the sensing code, as the core starts it. */
@RunWith(RobolectricTestRunner::class)
class SensingTest {
    /**
     * The Robolectric application; every system service and broadcast in these tests goes through
     * it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the adapter from the BluetoothManager again instead of holding
     * one.
     */
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    /**
     * Encoded into each advert and used for readings fed directly, so scanned and fed beacons
     * carry the same UUID.
     */
    private val uuid = "8A3C2E10-5B7D-4C1F-9E26-3D4A5B6C7D8E"
    /**
     * Copy-on-write because listeners fire on worker threads while await reads the list on the
     * test thread; it holds both PositioningServiceState values and strings.
     */
    private val events = CopyOnWriteArrayList<Any>()
    private val positionListener = object : PositionManager.Listener {
        // State changes are recorded as enum values, so tests can separate them from the strings
        // with filterIsInstance.
        override fun onPositionManagerPositioningServiceStateChangedTo(newState: PositioningServiceState) { events += newState }
        override fun onPositionManagerCalculatedLocation(location: CalculatedLocation) {
            events += "${location.type} ${location.level?.index}"
        }
        override fun onPositionManagerDetectedPositionLevelChange(newLevel: Level) {}
        override fun onPositionManagerPositionIsLost() {}
        override fun onPositionManagerPositionIsFading() {}
    }
    /**
     * Only geofence triggers are recorded; building and trigger-POI callbacks are ignored here.
     */
    private val geofenceListener = object : GeofenceManager.Listener {
        override fun onGeofenceManagerEnterBuilding(site: Building) {}
        override fun onGeofenceManagerExitBuilding(site: Building) {}
        override fun onGeofenceManagerEnterTriggerPoi(poi: Poi) {}
        override fun onGeofenceManagerExitTriggerPoi(poi: Poi) {}
        override fun onGeofenceManagerGeofenceTriggered(event: GeofenceEvent) { events += "${event.title}/${event.type}" }
    }

    @Before
    fun setUp() {
        newBluetoothStateReceiver()
        // Each test starts with BLE and location available, location permissions granted and the
        // adapter on.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun tearDown() {
        // Resets the core, then clears what the Play-services shadows recorded, so the next test
        // sees no requests or geofences from this one.
        TestCore.reset()
        ShadowFusedLocationProviderClient.reset()
        ShadowGeofencingClient.reset()
        newBluetoothStateReceiver()
    }

    /**
     * The receiver is a process-wide singleton and the medic stays on it after stop (as it should in an app): its
     * listeners outlive a test and keep the next test's application from registering it.
     */
    private fun newBluetoothStateReceiver() =
        BluetoothStateChangeReceiver::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /**
     * Attaches both listeners as soon as the core runs; anything reported before that is not in
     * events.
     */
    private fun running() = TestCore.running().also {
        it.positionManager!!.addListener(positionListener)
        it.geofenceManager!!.addListener(geofenceListener)
    }

    /** What a radio hears from an iBeacon: flags, then Apple's manufacturer data 02 15, UUID, major, minor, power. */
    private fun advert(major: Int, minor: Int, rssi: Int): ScanResult {
        // The bytes are built as ints and narrowed with toByte, so values above 127 wrap to
        // negative bytes; major and minor are split high byte first, e.g. major 1 gives 0x00 then
        // 0x01.
        val bytes = (listOf(0x02, 0x01, 0x06, 0x1A, 0xFF, 0x4C, 0x00, 0x02, 0x15) + uuid.replace("-", "").chunked(2).map { it.toInt(16) } +
            listOf(major shr 8, major and 0xFF, minor shr 8, minor and 0xFF, 0xC5)).map { it.toByte() }.toByteArray()
        // parseFromBytes is reached by reflection to get a ScanRecord parsed from raw bytes, as a
        // radio would deliver it.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
        // Every advert comes from the same device address with a zero timestamp; only the signal
        // strength varies.
        return ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0L)
    }

    /** The system's broadcast of a new adapter state, after the adapter took it. */
    private fun bluetooth(state: Int) {
        shadowOf(adapter).setState(state)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
    }

    /** Receivers and scanners hand work to their own threads: wait some seconds for it, letting the looper and scan cycles run. */
    private fun await(what: String, condition: () -> Boolean) {
        // 500 rounds of 100 ms of looper time plus 10 ms of sleep: about 50 s of looper time and
        // at least 5 s of wall time before the final check fails and prints everything events
        // recorded.
        repeat(500) {
            if (condition()) return
            // Idling the main looper runs posted broadcasts and delayed scan work; the sleep gives
            // worker threads real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        check(condition()) { "timed out waiting for $what; saw $events" }
    }

    /**
     * Moves the process between foreground and background as the lifecycle owner reports it;
     * TestCore.idle then lets the core act on the event.
     */
    private fun foreground(event: Lifecycle.Event) {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(event)
        TestCore.idle()
    }

    @Test
    fun scannedIBeaconPositionsTheUser() {
        val pointr = running()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Scanning starts asynchronously after the core starts, so the result is only added once a
        // scan is active.
        await("the scan") { scanner.activeScans.isNotEmpty() }
        // Beacon 1,2 at -60 is expected to place the user on level 1.
        scanner.addScanResult(advert(1, 2, -60))
        await("a position") { "INDOOR 1" in events }
        assertEquals(PositioningServiceOK, pointr.positionManager!!.state)
        assertEquals(1, pointr.positionManager!!.lastValidCalculatedLocation.level!!.index)
    }

    @Test
    fun backgroundScanResultsReachTheReceiverThroughTheScansPendingIntent() {
        // Scan permission is granted, and the pending-intent scan is started directly instead of
        // by sending the app to the background.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        running()
        (NativeCore.current().locationDataSupplier() as LocationDataSupplierImpl).startAndroidOBackgroundScan()
        // Exactly one active scan must deliver through a pending intent instead of a callback.
        val scan = shadowOf(adapter.bluetoothLeScanner).activeScans.mapNotNull { it.pendingIntent() }.single()
        // the system fills the results into the scan's intent when it sends it
        scan.send(app, 0, Intent().putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(advert(1, 2, -60))))
        // The last broadcast is the one sent through the pending intent; its extras must arrive
        // unchanged: one result and the all-matches callback type.
        val received = shadowOf(app).broadcastIntents.last()
        assertEquals(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, received.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1))
        assertEquals(1, received.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ScanResult::class.java)!!.size)
    }

    @Test
    fun bluetoothTurnedOnStartsBeaconPositioningAndOffStopsIt() {
        // Disabled before the core starts, so it starts without Bluetooth.
        shadowOf(adapter).setEnabled(false)
        val pointr = running()
        assertEquals(PositioningServiceNoBluetooth, pointr.positionManager!!.state)
        // Turning the adapter on is expected to start scanning and report OK.
        bluetooth(BluetoothAdapter.STATE_ON)
        await("Bluetooth") { pointr.positionManager!!.state == PositioningServiceOK }
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(advert(1, 3, -50))
        // Beacon 1,3 at -50 is expected to give a position on level 2.
        await("beacon positioning") { "INDOOR 2" in events }
        bluetooth(BluetoothAdapter.STATE_OFF)
        await("no Bluetooth") { pointr.positionManager!!.state == PositioningServiceNoBluetooth }
        // distinct collapses repeated events, so only the order counts: OK, then a position, then
        // no Bluetooth.
        assertEquals(listOf(PositioningServiceOK, "INDOOR 2", PositioningServiceNoBluetooth), events.distinct())
    }

    @Test
    fun bluetoothTurnedOnRightAfterOffIsACrashAndScanningWaitsForTheRecovery() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        running()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        await("the scan") { scanner.activeScans.isNotEmpty() }
        // OFF, then TURNING_ON and ON right after it, is the sequence this test expects to be
        // treated as a crash.
        bluetooth(BluetoothAdapter.STATE_OFF)
        await("the scan to stop") { scanner.activeScans.isEmpty() }
        bluetooth(BluetoothAdapter.STATE_TURNING_ON)
        bluetooth(BluetoothAdapter.STATE_ON)
        // the crash resolver's recovery runs a discovery; the scan waits until it has finished
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10) }
        // About 2 s of looper time (20 rounds of 100 ms) pass with no scan started.
        assertTrue(scanner.activeScans.isEmpty())
        // The discovery-finished broadcast ends the recovery, after which scanning resumes.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        await("the scan after the recovery") { scanner.activeScans.isNotEmpty() }
    }

    @Test
    fun corruptedBluetoothIsRestartedByTheMedicAndReportedRestored() {
        val pointr = running()
        var restored = false
        val restoredReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { restored = true }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(restoredReceiver, IntentFilter("BLE_RESTORED"))
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Waits for a callback scan specifically, because the failure is delivered to the first
        // callback.
        await("the scan") { scanner.scanCallbacks.isNotEmpty() }
        scanner.addScanResult(advert(1, 1, -70))
        // A registration failure is expected to be treated as corrupted Bluetooth: the state turns
        // to error and the medic switches the adapter off.
        scanner.scanCallbacks.first().onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
        await("corrupted") { pointr.positionManager!!.state == PositioningServiceError }
        // the medic turned Bluetooth off; the system reports it, the medic turns it on again and its scan test passes
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.state)
        // Each step waits for the medic's reaction before the test sends the next broadcast, in
        // the order the system would.
        bluetooth(BluetoothAdapter.STATE_OFF)
        await("Bluetooth back on") { adapter.isEnabled }
        bluetooth(BluetoothAdapter.STATE_ON)
        await("restored") { restored }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(restoredReceiver)
        // restored re-arms the corruption report: a second failure is reported again
        scanner.scanCallbacks.first().onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
        // Recomputed on each call, since events keeps growing on other threads.
        val states = { events.filterIsInstance<PositioningServiceState>() }
        await("corrupted again") { states().count { it == PositioningServiceError } == 2 }
        // Expected first three states: error, no Bluetooth while the adapter was off, then OK once
        // it was restored.
        assertEquals(listOf(PositioningServiceError, PositioningServiceNoBluetooth, PositioningServiceOK), states().take(3))
    }

    @Test
    fun fusedFixesGiveOutdoorPositionsWhileTrackingIsEnabled() {
        val pointr = running()
        // The request is looked for only after the process resumes.
        foreground(Lifecycle.Event.ON_RESUME)
        val request = ShadowFusedLocationProviderClient.requests().values.single()
        // The core asks for a two-second interval, a one-second fastest interval and high
        // accuracy.
        assertEquals(2000, request.interval)
        assertEquals(1000, request.fastestInterval)
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, request.priority)
        ShadowFusedLocationProviderClient.deliver(android.location.Location("fused").apply {
            latitude = 51.5005
            longitude = -0.1015
            accuracy = 8f
            time = System.currentTimeMillis()
        })
        // events holds exactly these two, an outdoor position and then the Campus Green entry, so
        // starting the core reported no state change here.
        await("a GPS position") { "Campus Green/0" in events }
        assertEquals(listOf("OUTDOOR 0", "Campus Green/0"), events)
        assertEquals("Outdoor", pointr.positionManager!!.currentCalculatedLocation.level!!.title)
        // GPS tracking is not enabled in the background
        foreground(Lifecycle.Event.ON_STOP)
        // Stopping removes the request, leaving the shadow with none.
        assertEquals(emptyMap<Any, LocationRequest>(), ShadowFusedLocationProviderClient.requests())
    }

    @Test
    fun fusedUpdatesStopInTheBackgroundWithForegroundOnlyPermission() {
        // Without background permission, updates stop at ON_STOP and come back at ON_RESUME as a
        // single request, not a second one.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        running()
        foreground(Lifecycle.Event.ON_RESUME)
        assertEquals(1, ShadowFusedLocationProviderClient.requests().size)
        foreground(Lifecycle.Event.ON_STOP)
        assertEquals(emptyMap<Any, LocationRequest>(), ShadowFusedLocationProviderClient.requests())
        foreground(Lifecycle.Event.ON_RESUME)
        assertEquals(1, ShadowFusedLocationProviderClient.requests().size)
    }

    @Test
    fun coreGeofencesAreRegisteredWithPlayServicesAndTheirTransitionsFedBack() {
        running()
        // Geofences are registered under the identifiers 1, 2 and 3 as soon as the core runs.
        assertEquals(setOf("1", "2", "3"), ShadowGeofencingClient.geofences().keys)
        // An empty fused location is enough here; each transition is fed back by geofence
        // identifier.
        val where = android.location.Location("fused")
        ShadowGeofencingClient.trigger("1", Geofence.GEOFENCE_TRANSITION_ENTER, where)
        await("enter") { "Welcome to North Hall/0" in events }
        // Dwell produces no event: only the enter and exit events appear in the final list.
        ShadowGeofencingClient.trigger("1", Geofence.GEOFENCE_TRANSITION_DWELL, where)
        ShadowGeofencingClient.trigger("1", Geofence.GEOFENCE_TRANSITION_EXIT, where)
        await("exit") { "Goodbye/1" in events }
        // filterIsInstance drops any state values, leaving exactly the enter event and then the
        // exit event.
        assertEquals(listOf("Welcome to North Hall/0", "Goodbye/1"), events.filterIsInstance<String>())
    }

    @Test
    fun sensorsAreListenedToAndInertialSamplesGoOutOnceEverySensorReported() {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        // A shadow sensor of each type is registered before the core starts, so the core can find
        // all five and listen to them.
        val sensors = listOf(Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_PRESSURE).associateWith { ShadowSensor.newInstance(it).also(shadowOf(sensorManager)::addSensor) }
        val pointr = running()
        // The core registers a single listener for all sensors.
        val supplier = shadowOf(sensorManager).listeners.single()
        assertTrue(sensors.values.all { shadowOf(sensorManager).hasListener(supplier, it) })
        // Sends one event with the given values to the registered listeners; every event carries
        // the same timestamp.
        fun sample(type: Int, vararg values: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensors.getValue(type)).setValues(values).setTimestamp(1_000_000L).build())
        val beacons = NativeCore.current().locationDataSupplier() as LocationDataSupplierImpl
        // Feeding a beacon reading makes the core compute a new location, whose heading shows
        // whether an inertial sample has reached it.
        fun heading(): Double {
            beacons.feedBeaconData(RawBeaconData.Builder().setUuid(uuid).setMajor(1).setMinor(1).setRssi(-60)
                .setAdvertisementData(emptyMap<String, String>()).setTimestamp(System.currentTimeMillis()).build())
            return pointr.positionManager!!.currentCalculatedLocation.heading
        }
        // a turn of a quarter about the vertical; the rotation vector leads, so it waits for the others
        sample(Sensor.TYPE_GAME_ROTATION_VECTOR, 0f, 0f, 0.7071f, 0.7071f)
        // With only the rotation vector reported, the heading stays invalid.
        assertEquals(PositioningTypes.INVALID_FLOAT, heading(), 0.0)
        // Accelerometer, magnetic field and gyroscope follow; pressure is never sent, yet the
        // heading becomes valid below.
        sample(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
        sample(Sensor.TYPE_MAGNETIC_FIELD, 20f, 0f, -40f)
        sample(Sensor.TYPE_GYROSCOPE, 0f, 0f, 0f)
        // A second rotation vector after the others releases a sample, and the next location
        // carries a valid heading.
        sample(Sensor.TYPE_GAME_ROTATION_VECTOR, 0f, 0f, 0.7071f, 0.7071f)
        assertTrue(heading() != PositioningTypes.INVALID_FLOAT)
    }
}
