/*
 * Decides whether GPS updates should run and with which settings, and passes each received fix on
 * to its own listeners. It combines three inputs: the app state, the foreground or background
 * settings from the position manager configuration, and the location service and permission states
 * from FeatureAvailabilityCoordinator. Each input change recomputes permissionGranted and/or the
 * cached settings, then calls updateGpsListening. That method always stops the provider client
 * first and restarts it only when access, the enabled flag and config validity all hold. start
 * registers every listener and must run before any callback arrives. Fixes flow from the provider
 * client through onGpsLocationReceived to this class's own Listener set.
 */
package com.brabevel.core.positioning.internal.gps

import android.location.Location
import com.brabevel.LocationRequestParams
import com.brabevel.advertise
import com.brabevel.core.feature.FeatureAvailabilityCoordinator
import com.brabevel.core.management.AppStateManager
import com.brabevel.core.management.ConfigurationManager
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.util.PTRAdvertiserImpl
import java.util.concurrent.atomic.AtomicBoolean

class GpsTracker(
    private val configurationManager: ConfigurationManager,
    private val appStateManager: AppStateManager,
    private val gpsLocationProviderClient: PTRGpsLocationProviderClient,
    private val featureAvailabilityCoordinator: FeatureAvailabilityCoordinator,
) : PTRAdvertiserImpl<GpsTracker.Listener>(),
    AppStateManager.Listener,
    ConfigurationManager.Listener,
    PTRGpsLocationProviderClient.Listener,
    FeatureAvailabilityCoordinator.Listener {

    /**
     * Holds 0 (unknown), 2 (foreground) or 3 (background), as the comments below read them; it is
     * set in start and on each app state change.
     */
    private var appState = 0
    private var accuracyMode = 0
    /**
     * Both intervals are in seconds and are cached so refreshConfiguration can tell whether a new
     * configuration differs from what is running.
     */
    private var updateIntervalInSeconds = 0f
    private var fastestUpdateIntervalInSeconds = 0f
    private var gpsTrackingEnabled = false

    /**
     * Result of the last hasLocationAccess call, recomputed at start and in every listener
     * callback; it is the first gate in updateGpsListening.
     */
    private val permissionGranted = AtomicBoolean(false)
    /**
     * Set by refreshConfiguration; it is false while the app state is unknown or while either
     * interval is negative.
     */
    private var configValid = false
    /**
     * Tracks started or stopped state, so start and stop each take effect once per cycle.
     */
    private val started = AtomicBoolean(false)

    interface Listener {

        fun onGpsLocationReceived(location: Location)
    }

    /**
     * Checks location services first and then permission, and only logs and returns; callers store
     * the result. Example: services in state 3 and a permission state of neither 5 nor 8 gives
     * true with appState 2 and false with appState 3.
     */
    private fun hasLocationAccess(): Boolean {
        // Feature 1: location services, expected state 3 (enabled)
        val locationServicesState = featureAvailabilityCoordinator.isFeatureAvailable(1)
        if (locationServicesState != 3) {
            Plog.w("Location services is disabled. Gps Tracking will restart when the location services enabled.")
            return false
        }

        // Feature 3: location permission; state 5 granted, state 8 not granted
        val locationPermissionState = featureAvailabilityCoordinator.isFeatureAvailable(3)
        if (locationPermissionState == 5) {
            Plog.v("Location permission is granted. Gps tracking will work properly")
            return true
        } else if (locationPermissionState == 8) {
            Plog.w("Location permission is not granted. Gps Tracking will restart when the location permission granted")
            return false
        } else {
            // App state 2: foreground
            return if (appState == 2) {
                Plog.i("Background location permission is not granted but gps tracking will work as long as the app in foreground")
                true
            } else {
                Plog.w("Background location permission is not granted and app is in background. Gps Tracking will work when background location permission granted")
                false
            }
        }
    }

    /**
     * Stopping comes first on every call, so changed settings always restart with fresh parameters
     * and any failed gate leaves updates off; the order of the gates only decides which message is
     * logged.
     */
    private fun updateGpsListening() {
        gpsLocationProviderClient.removeListener(this)
        gpsLocationProviderClient.stopLocationUpdates()
        if (!permissionGranted.get()) {
            Plog.v("Won't start listening to gps updated due to missing service and/or permissions")
            return
        }
        if (!gpsTrackingEnabled) {
            Plog.v("GpsTracking is not enabled. Won't start gps tracking")
            return
        }
        if (!configValid) {
            Plog.e("Config for gps tracking is not valid. Can't start gps tracking")
            return
        }
        // The tracker is added before the request starts, so the first delivered fix already has a
        // receiver.
        gpsLocationProviderClient.addListener(this)
        gpsLocationProviderClient.startLocationUpdates(
            LocationRequestParams(
                accuracyMode = accuracyMode,
                updateIntervalInSeconds = updateIntervalInSeconds,
                fastestUpdateIntervalInSeconds = fastestUpdateIntervalInSeconds,
            ),
        )
    }

    /**
     * Picks the background settings when appState is 3 and the foreground settings otherwise,
     * copies any differing value into the cached fields, and returns whether anything changed. The
     * return value does not reflect validity. Example: a cached interval of 10 and a configured
     * background interval of 30 sets the field to 30 and returns true.
     */
    @Synchronized
    private fun refreshConfiguration(): Boolean {
        // Reset on each call, so an earlier invalid result does not stick once the values are
        // corrected.
        configValid = true
        // App state 0: unknown
        if (appState == 0) {
            configValid = false
            Plog.w("App state is unknown. Returning false to indicate the config is not updated")
            // Returns before reading the configuration, so the cached settings keep their previous
            // values.
            return false
        }

        val pmConfig = configurationManager.globalConfiguration.positionManagerConfiguration
        val newGpsTrackingEnabled: Boolean
        val newUpdateInterval: Float
        val newFastestUpdateInterval: Float
        val newAccuracyMode: Int
        // App state 3: background
        if (appState == 3) {
            newGpsTrackingEnabled = pmConfig.isGpsTrackingEnabledInBackground
            newUpdateInterval = pmConfig.gpsUpdateIntervalInSecondsInBackground
            newFastestUpdateInterval = pmConfig.gpsFastestUpdateIntervalInSecondsInBackground
            newAccuracyMode = pmConfig.gpsAccuracyModeInBackground
        } else {
            newGpsTrackingEnabled = pmConfig.isGpsTrackingEnabledInForeground
            newUpdateInterval = pmConfig.gpsUpdateIntervalInSecondsInForeground
            newFastestUpdateInterval = pmConfig.gpsFastestUpdateIntervalInSecondsInForeground
            newAccuracyMode = pmConfig.gpsAccuracyModeInForeground
        }

        var isConfigUpdated = false
        if (newGpsTrackingEnabled != gpsTrackingEnabled) {
            gpsTrackingEnabled = newGpsTrackingEnabled
            isConfigUpdated = true
        }
        if (newUpdateInterval != updateIntervalInSeconds) {
            updateIntervalInSeconds = newUpdateInterval
            isConfigUpdated = true
        }
        if (newFastestUpdateInterval != fastestUpdateIntervalInSeconds) {
            fastestUpdateIntervalInSeconds = newFastestUpdateInterval
            isConfigUpdated = true
        }
        if (newAccuracyMode != accuracyMode) {
            accuracyMode = newAccuracyMode
            isConfigUpdated = true
        }

        // Zero only warns, while a negative value clears configValid. For example, -1 makes
        // updateGpsListening stop updates and not restart them.
        if (updateIntervalInSeconds == 0f) {
            Plog.w("Setting updateIntervalInSeconds to zero is not advised. Please consider to update it to a value greater then zero")
        }
        if (updateIntervalInSeconds < 0f) {
            Plog.e("updateIntervalInSeconds must be greater then zero")
            configValid = false
        }

        if (fastestUpdateIntervalInSeconds == 0f) {
            Plog.w("Setting fastestUpdateIntervalInSeconds to zero is not advised. Please consider to update it to a value greater then zero")
        }
        if (fastestUpdateIntervalInSeconds < 0f) {
            Plog.e("updateIntervalInSeconds must be greater then zero")
            configValid = false
        }

        // This check only logs; fastest 10 with interval 5 still counts as valid.
        if (fastestUpdateIntervalInSeconds >= updateIntervalInSeconds) {
            Plog.w("Setting fastestUpdateIntervalInSeconds to a value greater then updateIntervalInSeconds is not advised. Please update it to match updateIntervalInSeconds > fastestUpdateIntervalInSeconds")
        }
        return isConfigUpdated
    }

    fun start() {
        // compareAndSet lets only one of several concurrent or repeated calls go on to register.
        if (!started.compareAndSet(false, true)) {
            Plog.v("${GpsTracker::class.java} is started. Won't start again")
            return
        }
        appStateManager.addListener(this)
        // Set before refreshConfiguration and hasLocationAccess because both branch on appState.
        appState = appStateManager.appState
        configurationManager.addListener(this)
        featureAvailabilityCoordinator.registerListener(this)
        // The return value is ignored here; the fields are filled either way and used by
        // updateGpsListening.
        refreshConfiguration()
        permissionGranted.set(hasLocationAccess())
        if (permissionGranted.get()) {
            Plog.v("Location permission is granted. Configuring the ${GpsTracker::class.java}")
            updateGpsListening()
        } else {
            Plog.v("Location permission is not granted yet, will configure ${GpsTracker::class.java} once permission is granted")
        }
    }

    /**
     * Undoes start; the cached settings stay in place for the next start.
     */
    fun stop() {
        if (!started.compareAndSet(true, false)) {
            Plog.v("${GpsTracker::class.java} is already stopped. Won't stop again")
            return
        }
        gpsLocationProviderClient.removeListener(this)
        gpsLocationProviderClient.stopLocationUpdates()
        configurationManager.removeListener(this)
        appStateManager.removeListener(this)
        featureAvailabilityCoordinator.unregisterListener(this)
    }

    ///////////////////////////////////////////////////////////////////////////
    // SDK Listeners
    ///////////////////////////////////////////////////////////////////////////

    override fun onAppStateManagerChangeState(newState: Int, oldState: Int) {
        // The new state is stored first because both of the following calls read it; the refresh
        // result is ignored since listening is rebuilt anyway.
        appState = newState
        permissionGranted.set(hasLocationAccess())
        refreshConfiguration()
        // Also without access, so updates running without it (foreground-only permission in the
        // background) stop.
        updateGpsListening()
    }

    /**
     * Restarts updates only when a cached setting changed.
     */
    override fun onConfigurationUpdate() {
        permissionGranted.set(hasLocationAccess())
        if (refreshConfiguration()) {
            updateGpsListening()
        }
    }

    /**
     * The feature id and state are not used; every change triggers a full re-check and a rebuild.
     */
    override fun onFeatureAvailabilityCoordinatorFeatureStateChanged(featureId: Int, state: Int) {
        permissionGranted.set(hasLocationAccess())
        updateGpsListening()
    }

    /**
     * Each fix is passed on unchanged to this tracker's listeners.
     */
    override fun onGpsLocationReceived(location: Location) {
        advertise { it.onGpsLocationReceived(location) }
    }
}
