/*
 * Each simulation builds a feed closure and passes it to start. start gives the feed its own
 * single-thread scheduled executor and adds that executor to simulations. stop shuts every
 * executor down, waits for each and clears the list. start and stop synchronize on this object, so
 * they never change the list at the same time. A beacon reading is fed once, directly, without an
 * executor.
 */
package com.brabevel.core.debug

import android.location.Location
import com.brabevel.core.bluetooth.models.RawBeaconData
import com.brabevel.core.geofence.Geofence
import com.brabevel.core.geojson.Feature
import com.brabevel.core.management.ConfigurationManager
import com.brabevel.core.management.internal.PositionManagerImpl
import com.brabevel.core.management.models.MappedBeacon
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.internal.LocationDataSupplierImpl
import com.brabevel.core.positioning.model.CalculatedLocation
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Debug simulations that stand in for the device's sensing: a GPS fix fed as if the fused provider
 * had sent it, a beacon reading as if the BLE scanner had heard it, or a position fed to the core
 * inside or outside a geofence or a POI, so positioning
 * and geofencing can be tried without moving. The fix is fed again at the configured GPS interval
 * until [stop]; each simulation adds its feed to those running, and [stop] ends them all.
 */
class PointrDebug(
    private val configurationManager: ConfigurationManager,
    private val positionManager: PositionManagerImpl,
    private val locationDataSupplier: LocationDataSupplierImpl
) {
    private val simulations = mutableListOf<ScheduledExecutorService>()

    fun startGpsSimulation(location: Location) {
        start(0) {
            // A fresh copy on each tick, so the caller's Location keeps its own time while each
            // fed fix carries the current time.
            val fix = Location(location)
            fix.time = System.currentTimeMillis()
            locationDataSupplier.onGpsLocationReceived(fix)
        }
    }

    /**
     * Puts the user at [location] inside the geofence, on its level when it has one, after
     * [delayInSeconds]. For an exit the user then moves outside it.
     */
    fun startGeofenceSimulation(geofence: Geofence, location: CalculatedLocation, delayInSeconds: Int, isEnter: Boolean) {
        val at = geofence.location
        startPositionSimulation(geofence, location.copy(site = at.site, building = at.building, level = at.level), delayInSeconds, isEnter)
    }

    /**
     * As [startGeofenceSimulation], at the POI's location.
     */
    fun startLocationSimulation(poi: Poi, delayInSeconds: Int, isEnter: Boolean) {
        val at = poi.location
        val location = CalculatedLocation(
            at.lat, at.lon, at.site, at.building, at.level,
            CalculatedLocation.LocationType.INDOOR, CalculatedLocation.LocationState.ACTIVE
        )
        startPositionSimulation(poi, location, delayInSeconds, isEnter)
    }

    /**
     * Feeds one reading of [beacon] as if the BLE scanner had just heard it close by, so the core
     * places the user there while no stronger reading comes.
     */
    fun feedBeaconReading(beacon: MappedBeacon) {
        locationDataSupplier.feedBeaconData(
            RawBeaconData.Builder().setUuid(beacon.uuid).setMajor(beacon.major.toShort())
                .setMinor(beacon.minor.toShort()).setRssi(CLOSE_BY_RSSI)
                .setTimestamp(System.currentTimeMillis()).build()
        )
    }

    @Synchronized
    fun stop() {
        // shutdownNow interrupts running feeds and drops pending ticks. Each executor then gets up
        // to one second to end, and the list is cleared whether or not it has finished.
        simulations.forEach { it.shutdownNow() }
        // The feeds already running end before a new simulation starts.
        simulations.forEach { it.awaitTermination(1, TimeUnit.SECONDS) }
        simulations.clear()
    }

    private fun startPositionSimulation(feature: Feature, inside: CalculatedLocation, delayInSeconds: Int, isEnter: Boolean) {
        // Outside is north of the feature's enclosing circle, clear of its edge (and of a POI's
        // trigger distance when its geometry is a point).
        val circle = feature.geometry?.enclosingCircle
        // Example: a centre latitude of 51.5 and a radius of 100 m give 51.5 + 150 / 111320 ≈
        // 51.50135, about 150 m north of the centre; the longitude stays that of inside. Without a
        // geometry or a circle, outside equals inside.
        val outside = if (circle == null) inside else inside.copy(lat = circle.lat + (circle.radius + OUTSIDE_MARGIN_IN_METERS) / METERS_PER_DEGREE)
        var fed = 0
        start(delayInSeconds) {
            // An enter feeds inside on every tick. An exit feeds inside on the first tick only,
            // because fed++ == 0 holds once, and outside after that.
            val position = if (isEnter || fed++ == 0) inside else outside
            positionManager.feedExternalLocation(position.copy(timestamp = System.currentTimeMillis()))
        }
    }

    @Synchronized
    private fun start(delayInSeconds: Int, feed: () -> Unit) {
        val interval = configurationManager.globalConfiguration.positionManagerConfiguration
            .gpsUpdateIntervalInSecondsInForeground
        // Example: an interval of 3 gives 3000 ms, while 0 gives 0 ms and is raised to the 1000 ms
        // floor.
        val periodInMillis = (interval * 1000).toLong().coerceAtLeast(MIN_PERIOD_IN_MILLIS)
        Plog.i("Starting a simulation every $periodInMillis ms")
        simulations += Executors.newSingleThreadScheduledExecutor().apply {
            // The first feed comes after delayInSeconds, then one per period. A feed that throws
            // stops its executor's repeats.
            scheduleAtFixedRate(feed, delayInSeconds * 1000L, periodInMillis, TimeUnit.MILLISECONDS)
        }
    }

    companion object {
        private const val METERS_PER_DEGREE = 111_320.0
        private const val MIN_PERIOD_IN_MILLIS = 1000L
        private const val CLOSE_BY_RSSI = -50
        private const val OUTSIDE_MARGIN_IN_METERS = 50.0
    }
}
