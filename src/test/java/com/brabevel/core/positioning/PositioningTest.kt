/*
 * Feeds raw beacon readings and GPS fixes straight into the native core's location data supplier
 * and checks the positions, level changes, building entries, trigger POIs and geofence events the
 * managers report. The two listeners append short strings to one shared events list, so each test
 * asserts the exact order of callbacks. When a test starts over it resets the core and clears the
 * list by hand. Readings and fixes are stamped with the current time, so the core sees them as
 * fresh.
 */
package com.brabevel.core.positioning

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
import com.brabevel.core.positioning.model.PositioningTypes.PositioningServiceState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.core.NativeCore

@RunWith(RobolectricTestRunner::class)
class PositioningTest {
    @After
    fun tearDown() = TestCore.reset()

    /**
     * Each test instance gets its own list, but a test that resets the core partway through has to
     * clear it itself.
     */
    private val events = mutableListOf<String>()
    private val positionListener = object : PositionManager.Listener {
        override fun onPositionManagerPositioningServiceStateChangedTo(newState: PositioningServiceState) {}
        // Position events record the location type and level index, e.g. "INDOOR 1"; a null level
        // prints as "null".
        override fun onPositionManagerCalculatedLocation(location: CalculatedLocation) { events += "${location.type} ${location.level?.index}" }
        override fun onPositionManagerDetectedPositionLevelChange(newLevel: Level) { events += "level ${newLevel.title}" }
        override fun onPositionManagerPositionIsLost() {}
        override fun onPositionManagerPositionIsFading() {}
    }
    private val geofenceListener = object : GeofenceManager.Listener {
        override fun onGeofenceManagerEnterBuilding(site: Building) { events += "enter ${site.displayableTitle}" }
        override fun onGeofenceManagerExitBuilding(site: Building) { events += "exit ${site.displayableTitle}" }
        override fun onGeofenceManagerEnterTriggerPoi(poi: Poi) { events += "at ${poi.name}" }
        override fun onGeofenceManagerExitTriggerPoi(poi: Poi) { events += "left ${poi.name}" }
        // Geofence events record the title and type joined by a slash, e.g. "Goodbye/1".
        override fun onGeofenceManagerGeofenceTriggered(event: GeofenceEvent) { events += "${event.title}/${event.type}" }
    }

    /**
     * Only major, minor and signal strength vary between readings; every reading carries the same
     * UUID.
     */
    private fun reading(major: Int, minor: Int, rssi: Int) = RawBeaconData.Builder()
        .setUuid("8A3C2E10-5B7D-4C1F-9E26-3D4A5B6C7D8E").setMajor(major.toShort()).setMinor(minor.toShort())
        .setRssi(rssi).setAdvertisementData(mapOf<String, String>()).setTimestamp(System.currentTimeMillis()).build()

    private fun fix(lat: Double, lon: Double, accuracy: Float) = android.location.Location("fused").apply {
        latitude = lat
        longitude = lon
        this.accuracy = accuracy
        time = System.currentTimeMillis()
    }

    @Test
    fun strongestRecentBeaconPositionsIndoorsAndGpsOutdoors() {
        val pointr = TestCore.running()
        val positions = pointr.positionManager!!
        // Nothing has authorised sensing yet, but data fed to the supplier below still produces
        // positions.
        assertEquals(PositioningServiceState.PositioningServiceNotAuthorised, positions.state)
        positions.addListener(positionListener)
        // Skips scanning: readings go straight to the supplier the native core holds.
        val supplier = NativeCore.current().locationDataSupplier() as LocationDataSupplierImpl
        // Four readings and a fix give five events: 1,1 sets level 0, the stronger 1,2 at -60
        // moves to level 1, and neither the weaker 1,3, the 9,9 reading at -40 nor the GPS fix
        // moves it off level 1 or adds an OUTDOOR event.
        supplier.feedBeaconData(reading(1, 1, -70))
        supplier.feedBeaconData(reading(1, 2, -60))
        supplier.feedBeaconData(reading(1, 3, -80))
        supplier.feedBeaconData(reading(9, 9, -40))
        supplier.onGpsLocationReceived(fix(51.5005, -0.1015, 8f))
        assertEquals(listOf("INDOOR 0", "level Ground Floor", "INDOOR 1", "level First Floor", "INDOOR 1"), events)
        val current = positions.currentCalculatedLocation
        assertEquals(CalculatedLocation.LocationState.ACTIVE, current.state)
        assertEquals(1.12, current.accuracy, 0.01)

        // The second part starts over on a fresh core, so no beacon reading is left.
        TestCore.reset()
        events.clear()
        val outdoors = TestCore.running()
        outdoors.positionManager!!.addListener(positionListener)
        val gps = NativeCore.current().locationDataSupplier() as LocationDataSupplierImpl
        // The fix with accuracy 80 gives no event; the same point with accuracy 8 gives one
        // outdoor position and a change to the Outdoor level, in building 30.
        gps.onGpsLocationReceived(fix(51.5005, -0.1015, 80f))
        gps.onGpsLocationReceived(fix(51.5005, -0.1015, 8f))
        assertEquals(listOf("OUTDOOR 0", "level Outdoor"), events)
        assertEquals(30, outdoors.positionManager!!.currentCalculatedLocation.building!!.internalIdentifier)
    }

    @Test
    fun positionsEnterAndExitBuildingsTriggerPoisAndGeofences() {
        val pointr = TestCore.running()
        val geofences = pointr.geofenceManager!!
        geofences.addListener(geofenceListener)
        // Moving to reception reports, in order, the building entry, the trigger POI and the lobby
        // geofence's event of type 0.
        TestCore.moveTo(pointr, TestCore.poi(pointr, "poi-reception"))
        assertEquals(listOf("enter North Hall", "at Reception", "Welcome to North Hall/0"), events)
        assertEquals(10, geofences.currentBuilding!!.internalIdentifier)
        assertEquals(listOf("North Hall Lobby"), geofences.insideGeofences.map { it.name })
        // With null the test expects only Reception, the trigger POI just entered.
        assertEquals(listOf("Reception"), geofences.getTriggerPois(null).map { it.name })
        events.clear()
        TestCore.moveTo(pointr, TestCore.poi(pointr, "poi-canteen"))
        // Moving to the canteen in the other building: the exit comes before the entry, then the
        // trigger POI is left and the lobby geofence fires Goodbye with type 1.
        assertEquals(listOf("exit North Hall", "enter South Hall", "left Reception", "Goodbye/1"), events)
    }
}
