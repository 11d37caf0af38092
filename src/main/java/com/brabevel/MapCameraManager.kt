/*
 * Turns map commands (zoom, bearing, pan, focus, fit to a building) into Mapbox camera updates and
 * puts them in a FIFO queue shared between callers and a background scheduler. attachMapFragment
 * starts a 33 ms tick on its own thread, and stop ends the tick and drops pending work. On each
 * tick, dispatchCameraUpdates may first add a fresh Tracking request built from the fragment's
 * location worker. It then removes the head of the queue and posts it to the main thread, but only
 * if isDispatching can be switched from false to true. Everything is read through the fragment's
 * weak reference, so the getters fall back to defaults once the fragment is gone.
 */
package com.brabevel

import androidx.annotation.UiThread
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.management.models.Building
import com.brabevel.core.map.models.CameraRequestType
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.positioning.model.CalculatedLocation
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.pow

/*
    Provides an API to control the map camera (i.e., its position, zoom, bearing, etc.).
    Camera changes are enqueued into a synchronized list called syncCameraUpdateRequests and
    every 33 ms at most one of them is posted to the main thread, unless a dispatch is already
    in progress.

    While location tracking is active, a Tracking request that follows the user's location and
    heading replaces any queued Tracking request. Requests of the modes Ease, Move, Animate and
    Tracking are applied with the matching Mapbox camera call.
 */
object MapCameraManager {

    /**
     * Held weakly so the manager does not keep the fragment alive; every derived getter below
     * yields null or a default when it has been cleared.
     */
    private var mapFragmentRef : WeakReference<PTRMapFragment>? = null

    /**
     * Returns the fragment's own weak reference to the map, so each use still has to call get().
     */
    private val mapBoxMap : WeakReference<MapboxMap>? get() {
        return mapFragmentRef?.get()?.mapBoxMap
    }

    private val currentZoomLevel: Double get() {
        // 22.0 is used only when no fragment is attached; that value then feeds panTo, focusOn and
        // the tracking threshold.
        return mapFragmentRef?.get()?.zoomLevel ?: 22.0
    }

    fun getCurrentZoom(): Double = currentZoomLevel

    private val trackingMode: MapTrackingMode get() {
        // The NO_TRACKING fallback keeps the tracking branch of dispatchCameraUpdates off when no
        // fragment is attached.
        return mapFragmentRef?.get()?.currentTrackingMode ?: MapTrackingMode.NO_TRACKING
    }

    private val locationWorker: WeakPositionListener? get() {
        return mapFragmentRef?.get()?.locationWorker
    }

    /**
     * False when there is no location; true only for a fix that is geo-valid but not otherwise
     * valid, which lets tracking run even when the user is not on the displayed level.
     */
    private val isLocationInvalid: Boolean get() {
        val location = locationWorker?.currentLocation ?: return false
        return location.isGeoValid && !location.isValid
    }

    /**
     * A tick removes and posts a request only when it can switch this from false to true.
     */
    val isDispatching: AtomicBoolean = AtomicBoolean(false)

    /**
     * Acts as the minimum zoom for panTo and as the reference zoom for the tracking drift
     * threshold.
     */
    var defaultZoom: Double = 19.0

    private var scheduler : ScheduledExecutorService? = null
    private val uiDispatcher = BackgroundExecutor(javaClass.toString())

    /**
     * Synchronized because enqueue runs on callers' threads while removal happens on the scheduler
     * thread.
     */
    private val syncCameraUpdateRequests: MutableList<Pair<CameraRequestType, CameraUpdate>> = Collections.synchronizedList(LinkedList())

    /**
     * Ticks start at once (delay 0), then repeat every 33 ms on a single background thread until
     * stop is called.
     */
    @UiThread
    fun attachMapFragment(mapFragment: WeakReference<PTRMapFragment>) {
        mapFragmentRef = mapFragment
        scheduler = Executors.newSingleThreadScheduledExecutor()
        scheduler?.scheduleAtFixedRate(tickRunnable,0, 33, TimeUnit.MILLISECONDS)
    }

    @UiThread
    fun stop() {
        // shutdownNow also interrupts a tick that is running; mapFragmentRef is kept.
        scheduler?.shutdownNow()
        scheduler = null
        syncCameraUpdateRequests.clear()
    }

    private val tickRunnable : Runnable = Runnable {
        dispatchCameraUpdates()
    }

    /**
     * The position sets only the zoom; animate selects Animate, otherwise Move.
     */
    fun zoomTo(zoomLevel: Double, animate: Boolean) {
        val builder = CameraPosition.Builder().zoom(zoomLevel)
        val camUpdate: CameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build())
        val type = if (animate) CameraRequestType.Animate else CameraRequestType.Move
        enqueue(camUpdate, type)
    }

    fun bearingTo(bearing: Double, animate: Boolean) {
        val builder = CameraPosition.Builder().bearing(bearing)
        val camUpdate: CameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build())
        val type = if (animate) CameraRequestType.Animate else CameraRequestType.Move
        enqueue(camUpdate, type)
    }

    /**
     * Always animated. The zoom is raised to defaultZoom when it is below it, or forced to it by
     * useDefaultZoom: with a current zoom of 17 and a default of 19 the result is 19, and 20 stays
     * 20 unless useDefaultZoom is true.
     */
    fun panTo(position: LatLng, useDefaultZoom: Boolean) {
        val builder = CameraPosition.Builder().target(position)
        var zoomLevel: Double = currentZoomLevel
        if (zoomLevel < defaultZoom || useDefaultZoom) {
            zoomLevel = defaultZoom
        }
        builder.zoom(zoomLevel)

        val camUpdate: CameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build())
        enqueue(camUpdate, CameraRequestType.Animate)
    }

    fun focusOn(location: GeoPoint, zoom: Double? = null, ease: Boolean = true) {
        // A null zoom is passed through orDefault with the current zoom level as the fallback.
        val builder = CameraPosition.Builder().target(LatLng(location.lat, location.lon)).zoom(zoom orDefault { currentZoomLevel })
        val camUpdate: CameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build())
        val type = if (ease) CameraRequestType.Ease else CameraRequestType.Move
        enqueue(camUpdate, type)
    }

    fun fitToBuilding(building: Building) {
        val bbox = building.boundingBox
        // Argument order is north, east, south, west; the update uses zero padding, and nothing is
        // queued when no bounds are produced.
        val bounds = LatLngBounds.from(
            bbox.northLatitude,
            bbox.eastLongitude,
            bbox.southLatitude,
            bbox.westLongitude,
        )
        if (bounds != null) {
            val camUpdate: CameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0)
            enqueue(camUpdate, CameraRequestType.Animate)
        }
    }

    private fun enqueue(update: CameraUpdate, type: CameraRequestType) {
        // Appended at the tail, so requests are applied in the order they were made, one per tick.
        syncCameraUpdateRequests.add(Pair(type, update))
    }

    private fun dispatchCameraUpdates() {
        // Tracking applies only in an active tracking mode, and only when the user is on the
        // displayed level or the location is invalid.
        if (trackingMode != MapTrackingMode.NO_TRACKING && trackingMode != MapTrackingMode.NOT_AVAILABLE && (mapFragmentRef?.get()?.isUserOnDisplayedLevel ?: false || isLocationInvalid)) {
            val currentLatLng = mapBoxMap?.get()?.cameraPosition?.target
            var cameraTrackingUpdateRequest: Pair<CameraRequestType, CameraUpdate>? = null

            val locationLatLng  = locationWorker?.currentLocation?.let { LatLng(it.lat, it.lon) }
            val locationHeading = locationWorker?.currentLocation?.heading
            if (currentLatLng != null && locationLatLng != null && locationHeading != null) {

                // The allowed drift shrinks as the map is zoomed in beyond the default zoom
                val modificationDistanceThresholdInMeters = 1.5  / ((currentZoomLevel / defaultZoom).pow(2.0))
                // For example, a default zoom of 19 gives 1.5 m at zoom 19, and zoom 21 gives 1.5
                // / (21/19)² ≈ 1.23 m; distanceTo compares the location with the camera target.
                val shouldModifyDueToPosition = locationLatLng.distanceTo(currentLatLng) > modificationDistanceThresholdInMeters
                val trackingMode = trackingMode
                val cameraUpdateBearing = mapBoxMap?.get()?.cameraPosition?.bearing ?: 0.0
                var shouldModifyDueToBearing = false

                // Bearing is followed only in rotating or path modes, and only with a heading of
                // HIGH accuracy.
                if  (trackingMode == MapTrackingMode.LOCATION_TRACKING_WITH_ROTATION ||
                     trackingMode == MapTrackingMode.PATH_TRACKING) {
                    if (locationWorker?.currentLocation?.headingAccuracyClass == CalculatedLocation.HeadingAccuracyClass.HIGH) {
                        // The heading is converted from radians to degrees, and the raw difference
                        // from the camera bearing must exceed 0.1 degrees.
                        shouldModifyDueToBearing = abs(cameraUpdateBearing - Math.toDegrees(locationHeading)) > 0.1
                    }
                }

                if (shouldModifyDueToPosition || shouldModifyDueToBearing) {
                    val builder = CameraPosition.Builder().target(locationLatLng)

                    // When only the position has drifted, the current camera bearing is kept so
                    // the map does not rotate.
                    val bearing = if (shouldModifyDueToBearing) Math.toDegrees(locationHeading) else cameraUpdateBearing
                    val camUpdateBuilder = builder.bearing(bearing)
                    val camUpdate: CameraUpdate = CameraUpdateFactory.newCameraPosition(camUpdateBuilder.build())
                    cameraTrackingUpdateRequest = Pair(CameraRequestType.Tracking, camUpdate)
                }
            }

            if (cameraTrackingUpdateRequest != null) {
                // Any Tracking request still waiting is removed so that only the newest one is
                // queued, placed at the tail behind user commands.
                syncCameraUpdateRequests.removeIf { it.first == CameraRequestType.Tracking }
                syncCameraUpdateRequests.add(cameraTrackingUpdateRequest)
            }
        }

        if (syncCameraUpdateRequests.isEmpty()) {
            return
        }

        if (!isDispatching.compareAndSet(false, true)) {
            return
        }

        // Only the head is taken, so three queued requests need at least three ticks of 33 ms
        // each.
        val (type, cameraUpdate) = syncCameraUpdateRequests.removeFirst()

        when (type) {
            // Tracking updates are eased just like Ease requests; the map is looked up again on
            // the main thread, since it may be gone by then.
            CameraRequestType.Ease, CameraRequestType.Tracking -> uiDispatcher.postToMainThread { mapBoxMap?.get()?.easeCamera(cameraUpdate) }
            CameraRequestType.Move -> uiDispatcher.postToMainThread { mapBoxMap?.get()?.moveCamera(cameraUpdate) }
            CameraRequestType.Animate -> uiDispatcher.postToMainThread { mapBoxMap?.get()?.animateCamera(cameraUpdate) }
        }
    }
}
