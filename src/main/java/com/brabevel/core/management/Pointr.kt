package com.brabevel.core.management

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.ArrayMap

import androidx.annotation.VisibleForTesting

import com.brabevel.BeaconScanner
import com.brabevel.BleScanner
import com.brabevel.PermissionManagerImpl
import com.brabevel.copyAssetFile
import com.brabevel.core.augmentedreality.ARController
import com.brabevel.core.augmentedreality.ARControllerImpl
import com.brabevel.core.bluetooth.BluetoothCrashResolver
import com.brabevel.core.bluetooth.wrapper.BleScannerWrapper
import com.brabevel.core.configuration.GeofenceManagerConfiguration
import com.brabevel.core.connectivity.PTRConnectivityCoordinator
import com.brabevel.core.connectivity.PTRConnectivityProxy
import com.brabevel.core.db.InternalKeyValueStore
import com.brabevel.core.db.KeyValueStore
import com.brabevel.core.debug.PointrDebug
import com.brabevel.core.feature.FeatureAvailabilityCoordinator
import com.brabevel.core.featuretype.FeatureTypeCoordinator
import com.brabevel.core.graph.GraphManager
import com.brabevel.core.graph.impl.GraphManagerImpl
import com.brabevel.core.management.interfaces.PointrListener
import com.brabevel.core.management.internal.GeofenceManagerImpl
import com.brabevel.core.management.internal.PositionManagerImpl
import com.brabevel.core.management.models.DataType
import com.brabevel.core.management.models.LicenseKeyMap
import com.brabevel.core.management.models.PTRParams
import com.brabevel.core.management.models.PointrEnvironment
import com.brabevel.core.management.models.PointrParams
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.obstacle.ObstacleManager
import com.brabevel.core.obstacle.impl.ObstacleManagerImpl
import com.brabevel.core.pathfinding.PathManager
import com.brabevel.core.pathfinding.PathManagerImpl
import com.brabevel.core.positioning.internal.LocationDataSupplierImpl
import com.brabevel.core.positioning.internal.gps.GpsTracker
import com.brabevel.core.positioning.internal.gps.PTRGpsLocationProviderClient
import com.brabevel.core.positioning.internal.interfaces.LocationDataSupplier
import com.brabevel.core.sensor.SensorDataSupplierImpl
import com.brabevel.core.service.PointrService
import com.brabevel.core.service.PointrServiceParams
import com.brabevel.core.site.SiteManager
import com.brabevel.core.site.SiteManagerImpl
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess
import com.brabevel.core.util.PTRAdvertiserImpl
import com.brabevel.core.util.PermissionRegistry

import java.util.EnumMap
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Manages functionalities related to the Pointr SDK.
 */
class Pointr : PTRAdvertiserImpl<PointrListener> {
    /**
     * One thread, so listeners are told of the states in the order they changed
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()

    /**
     * A enum that contains different values of state.
     */
    enum class State(private val value: Int) {
        /**
         * The enum value to indicate that Pointr is not running..
         */
        OFF(0),
        /**
         * The enum value to indicate that Pointr is configuring..
         */
        CONFIGURING(1),
        /**
         * The enum value to indicate that Pointr is validating..
         */
        VALIDATING(2),
        /**
         * The enum value to indicate that Pointr is registering..
         */
        REGISTERING(3),
        /**
         * The enum value to indicate that Pointr is running..
         */
        RUNNING(4),
        /**
         * The enum value to indicate that Pointr has failed Validation
         */
        FAILED_VALIDATION(-1),
        /**
         * The enum value to indicate that Pointr has failed Registration
         */
        FAILED_REGISTRATION(-2),
        /**
         * The enum value to indicate that Pointr has no internet
         */
        NO_INTERNET(-3);

        /**
         * Get value.
         * @return value.
         */
        fun getVal(): Int {
            return value
        }

        // Readable labels for display; name still returns the constant identifiers.
        override fun toString(): String {
            return when (this) {
                OFF -> "Off"
                CONFIGURING -> "Configuring"
                VALIDATING -> "Validating"
                REGISTERING -> "Registering"
                RUNNING -> "Running"
                FAILED_VALIDATION -> "Failed Validation"
                FAILED_REGISTRATION -> "Failed Registration"
                NO_INTERNET -> "No Internet"
                else -> "Unknown"
            }
        }

        companion object {

            /**
             * A mutable map member
             */
            private val valueLookup = ArrayMap<Int, State>()

            /**
             * Builds the reverse table once from every constant, so valueOf(Int) returns null for
             * any number that matches no state. This overload is separate from the enum's built-in
             * valueOf(String).
             */
            init {
                for (item in values()) {
                    valueLookup[item.getVal()] = item
                }
            }

            /**
             * Static function to get the state for a value.
             * @return The State for the given value, or null if there is none.
             */
            @JvmStatic
            fun valueOf(value: Int): State? = valueLookup[value]
        }
    }

    /**
     * Internal rather than private so tests can reach it.
     */
    @VisibleForTesting
    internal val appStateManager: AppStateManager

    private val context: Context
    private val locationDataSupplier: LocationDataSupplier
    private val cppPointr: CppSharedPtr
    private val _pathManager: PathManager
    private val _locationSharingManager: LocationSharingManager
    private val _poiManager: PoiManager
    private val _geofenceManager: GeofenceManager
    private val _userManager: UserManager
    private val _dataManager: DataManager
    private val _positionManager: PositionManager
    private val _siteManager: SiteManager
    private val _configurationManager: ConfigurationManager
    private val _permissionManager: PermissionManager
    private val _obstacleManager: ObstacleManager
    private val _graphManager: GraphManager
    /**
     * Returned in every state, including OFF.
     */
    val keyValueStore: KeyValueStore
    private val _arController: ARController
    private val _pointrDebug: PointrDebug
    private val connectivityCoordinator: PTRConnectivityCoordinator
    private val permissionRegistry: PermissionRegistry
    private val featureAvailabilityCoordinator: FeatureAvailabilityCoordinator
    /**
     * CPU wakelock held while Pointr runs as a foreground service with the CPU kept on.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Written only by setState, which the native core calls.
     */
    var state: State = State.OFF
        private set

    private fun notifyStateListeners() {

        advertise { listener ->
            Plog.v("Notifying " + listener::class.java.simpleName)
            // Each listener runs on the executor's thread with the state it was queued for, in
            // the order queued.
            val queuedState = state
            executor.execute {
                listener.onStateUpdated(queuedState)
                Plog.v("Done notifying" + listener::class.java.simpleName)
            }
        }
    }

    /**
     * Starts Pointr
     */
    @Synchronized
    fun start() {
        Plog.v("Starting Pointr")
        (_permissionManager as PermissionManagerImpl).start()
        connectivityCoordinator.start()
        // The native core is started before the proxy lookup, so the proxy is handed over after
        // start.
        startCppPointr0(cppPointr)

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Before API 23 there is no activeNetwork, so the first connected network in allNetworks
        // order is used. The result is null when the list is empty or nothing is connected.
        val network: Network? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.activeNetwork
        } else {
            val networks = connectivityManager.allNetworks
            if (networks == null || networks.isEmpty()) {
                null
            } else {
                var indexToSkip = 0
                while (indexToSkip < networks.size && !connectivityManager.getNetworkInfo(networks[indexToSkip])!!.isConnected) {
                    ++indexToSkip
                }
                if (indexToSkip < networks.size) {
                    networks[indexToSkip]
                } else {
                    null
                }
            }
        }

        val proxyUrl = if (network == null) {
            Plog.v("There is no active network currently. Can't access proxy url")
            null
        } else {
            val linkProperties = connectivityManager.getLinkProperties(network)
            if (linkProperties == null) {
                Plog.v("LinkProperties related to active network is null. Can't access proxy url")
                null
            } else {
                val proxyInfo = linkProperties.httpProxy
                if (proxyInfo == null) {
                    Plog.v("Proxy information is not available. Can't access proxy url")
                    null
                } else {
                    // The proxy string is "host", or "host:port" when a port is set. For example,
                    // host h with port 8080 gives "h:8080", and port 0 gives just "h".
                    var url = proxyInfo.host
                    val port = proxyInfo.port
                    if (port != 0) {
                        url = String.format("%s:%d", url, port)
                    }
                    url
                }
            }
        }

        // When no proxy is found, nothing is passed to the native core on this path.
        if (proxyUrl != null) {
            setNetworkProxy0(cppPointr, proxyUrl)
        } else {
            Plog.v("Proxy url is not available. Can't set the proxy")
        }
    }

    /**
     * Starts Pointr in the foreground service mode
     * @param pointrServiceParams parameters related to the PointrService
     * @param shouldKeepCpuOn whether a CPU wakelock should be acquired
     * @note Should be paired with stopForegroundService since the service will run indefinitely otherwise.
     */
    @Synchronized
    @SuppressLint("WakelockTimeout")
    fun startAsForegroundService(pointrServiceParams: PointrServiceParams,
                                 shouldKeepCpuOn: Boolean) {
        // start() is also @Synchronized on this object, and the monitor is reentrant, so calling
        // it here does not block.
        start()

        val intent = Intent(context, PointrService::class.java)
        intent.action = "ACTION_POINTR_SERVICE_START"
        intent.putExtra("POINTR_SERVICE_PARAMS", pointrServiceParams)

        // From API 26 a service started for foreground work must go through
        // startForegroundService, and the service has to call startForeground shortly after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }

        // Both flags are written on every call, overwriting any earlier values.
        keyValueStore.putBoolean("POINTR_STARTED_AS_SERVICE", true)
        keyValueStore.putBoolean("POINTR_KEEP_CPU_ON", shouldKeepCpuOn)

        if (shouldKeepCpuOn) {
            //Check to avoid multiple acquire.
            if (wakeLock != null && wakeLock!!.isHeld) {
                Plog.v("Wakelock is previously acquired and not released. Won't acquire again")
            } else {
                Plog.v("Acquiring CPU wakelock to keep CPU on")

                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "Pointr::PointrServiceWakelock"
                )
                // Acquired with no timeout, so the CPU stays on until stopForegroundService
                // releases it.
                wakeLock!!.acquire()
            }
        } else {
            Plog.v("Not acquiring a CPU wakelock for Pointr services")
        }
    }

    @Synchronized
    fun stopForegroundService() {
        val intent = Intent(context, PointrService::class.java)
        intent.action = "ACTION_POINTR_SERVICE_STOP"
        // Stopping is requested through startService with a stop action, so the service itself
        // handles shutdown from its command handler. The intent is sent even if the service was
        // never started; from API 26 an app in the background may not start a service that is not
        // running, and then there is none to stop.
        try {
            context.startService(intent)
        } catch (e: IllegalStateException) {
            Plog.v("Service is not running. Nothing to stop")
        }

        // Only the service flag is cleared; POINTR_KEEP_CPU_ON keeps the last value written by
        // startAsForegroundService.
        keyValueStore.putBoolean("POINTR_STARTED_AS_SERVICE", false)

        // The released lock object is kept, and a later start creates a fresh one because isHeld
        // is then false.
        if (wakeLock != null && wakeLock!!.isHeld) {
            wakeLock!!.release()
        } else {
            Plog.v("Wakelock is not previously acquired. Won't release wakelock")
        }
    }

    /**
     * Stops the Pointr object
     */
    @Synchronized
    fun stop() {
        // Kotlin-side permission handling shuts down before the native core stops. The
        // connectivity coordinator stops last, the reverse of start(), where it starts first.
        Plog.v("Stopping Pointr")
        (_permissionManager as PermissionManagerImpl).dispose()
        permissionRegistry.shutdownSchedulers()
        // Runs even when Pointr was only started with start(), so stop() always sends the service
        // stop intent and releases any held wakelock.
        stopForegroundService()
        stopCppPointr0(cppPointr)
        connectivityCoordinator.stop()
    }

    /**
     * Start the recorder
     */
    fun startRecorder() {
        Plog.v("Will not start recorder. It is not enabled with this SDK")
    }

    /**
     * Stop the recorder
     */
    fun stopRecorder() {
        Plog.v("Will not stop recorder. It is not enabled with this SDK")
    }

    /**
     * Get the LocationSharingManager object
     * @return The LocationSharingManager which can be null if Pointr is not in a running state
     */
    val locationSharingManager: LocationSharingManager? get() {
        // Only OFF blocks access. The managers exist from construction, so configuring, failed and
        // no-internet states still return them. The other getters follow the same rule.
        if (state == State.OFF) {
            Plog.w("Cannot access Location Sharing Manager - Pointr is not started.")
            return null
        }
        return _locationSharingManager
    }

    /**
     * Get the PoiManager object
     * @return The PoiManager which can be null if Pointr is not in a running state
     */
    val poiManager: PoiManager? get() {
        if (state == State.OFF) {
            Plog.w("Cannot access Poi Manager - Pointr is not started.")
            return null
        }
        return _poiManager
    }

    /**
     * Get the GeofenceManager object
     * @return The GeofenceManager which can be null if Pointr is not in a running state
     */
    val geofenceManager: GeofenceManager? get() {
        if (state == State.OFF) {
            Plog.w("Cannot access Geofence Manager - Pointr is not started.")
            return null
        }
        return _geofenceManager
    }

    /**
     * Get the UserManager object
     * @return The UserManager which can be null if Pointr is not in a running state
     */
    val userManager: UserManager? get() {
        if (state == State.OFF) {
            Plog.w("Cannot access User Manager - Pointr is not started.")
            return null
        }
        return _userManager
    }

    /**
     * Get the DataManager object
     * @return The DataManager which can be null if Pointr is not in a running state
     */
    val dataManager: DataManager? get() {
        if (state == State.OFF) {
            Plog.w("Cannot access Data Manager - Pointr is not started.")
            return null
        }
        return _dataManager
    }

    /**
     * Get the PathManager object
     * @return The PathManager which can be null if Pointr is not in a running state
     */
    val pathManager: PathManager? get() {
        if (state == State.OFF) {
            Plog.w("Cannot access Path Manager - Pointr is not started.")
            return null
        }
        return _pathManager
    }

    /**
     * Get the PositionManager object
     * @return The PositionManager which can be null if Pointr is not in a running state
     */
    @get:Synchronized
    val positionManager: PositionManager? get() {
        if (state == State.OFF) {
            Plog.w("Cannot access Position Manager - Pointr is not started.")
            return null
        }
        return _positionManager
    }

    /**
     * Get the SiteManager object
     * @return The SiteManager which can be null if Pointr is not in a running state
     */
    @get:Synchronized
    val siteManager: SiteManager? get() {
        if (state == State.OFF) {
            Plog.w("Cannot access Site site Manager - Pointr is not started.")
            return null
        }
        return _siteManager
    }

    /**
     * Get the ConfigurationManager object
     * @return The ConfigurationManager which can be null if Pointr is not in a running state
     */
    val configurationManager: ConfigurationManager? get() {
        if (state == State.OFF) {
            Plog.w("Cannot access ConfigurationManager - Pointr is not started.")
            return null
        }

        return _configurationManager
    }

    /**
     * Get the PermissionManager object
     * @return The PermissionManager object which can be null if Pointr is not in running state
     */
    val permissionManager: PermissionManager? get() {
        if (state == State.OFF) {
            Plog.w("Cannot access PermissionManager - Pointr is not started.")
            return null
        }

        return _permissionManager
    }

    /**
     * Get the ObstacleManager object
     * @return The ObstacleManager object which can null if Pointr is not in a running state
     */
    val obstacleManager: ObstacleManager? get() {
        if (state == State.OFF) {
            Plog.w("Cannot access ObstacleManager - Pointr is not started.")
            return null
        }

        return _obstacleManager
    }

    /**
     * Get the GraphManager object
     * @return The GraphManager object which can null if Pointr is not in a running state
     */
    val graphManager: GraphManager? get() {
        if (state == State.OFF) {
            Plog.w("Cannot access GraphManager - Pointr is not started.")
            return null
        }

        return _graphManager
    }

    /**
     * Get the ARController object
     * @return The ARController object which can be null if Pointr is not in a running state
     */
    @get:Synchronized
    val arController: ARController? get() {
        if (state == State.OFF) {
            Plog.w("Cannot access ARController - Pointr is not started.")
            return null
        }

        return _arController
    }

    /**
     * Get the PointrDebug object
     * @return The PointrDebug which can be null if Pointr is not in a running state
     */
    @get:Synchronized
    val pointrDebug: PointrDebug? get() {
        if (state == State.OFF) {
            Plog.w("Cannot access PointrDebug - Pointr is not started.")
            return null
        }

        return _pointrDebug
    }

    /**
     * A synchronous function that will block the current thread until timeout.
     *
     * @param sites The site ids to wait for.
     * @param dataTypes The data types.
     * @param timeoutInSeconds The maximum time waiting for the completion.
     * @return The result reported by the native core.
     */
    fun waitUntil(sites: Set<Int>, dataTypes: Set<DataType>, timeoutInSeconds: Double): Boolean {
        // Both arrays are filled in the sets' iteration order, and an empty set gives an empty
        // array. The call blocks the caller until the native core returns, bounded by
        // timeoutInSeconds.
        val siteIdsToUse = IntArray(sites.size)
        val dataTypesToUse = IntArray(dataTypes.size)
        var i = 0
        for (dataType in dataTypes) {
            // Data types are sent by ordinal, so reordering or inserting DataType constants
            // changes the numbers the native core receives.
            dataTypesToUse[i] = dataType.ordinal
            ++i
        }
        i = 0
        for (id in sites) {
            siteIdsToUse[i] = id
            ++i
        }

        return waitUntil0(cppPointr, siteIdsToUse, dataTypesToUse, timeoutInSeconds)
    }

    companion object {
        /**
         * Initialize a new Context instance for the Pointr object.
         * @param ptrParams used updating the Pointr SDK state.
         */
        @JvmStatic
        fun with(context: Context, ptrParams: PTRParams) {
            // The log level is applied even on a repeated call; after the first successful call,
            // everything else in the params is ignored.
            Plog.v("Updating log level to = [" + ptrParams.getLogLevel() + "]")
            Plog.setLogLevel(ptrParams.getLogLevel())
            if (instance != null) {
                Plog.w("A pointr instance is already present. Invoking Pointr.with(...) won't have any effect")
                return
            }

            val pointrFilesDir = context.filesDir.absolutePath

            // Copy zip file right under the root folder, i.e. filesDirectory
            if (ptrParams.getContentInputStream() != null) {
                // The environment only picks the stored file name; PROD and any other environment
                // use PointrContent.zip. A stream supplied in the params takes precedence over the
                // bundled asset of the same name.
                when (ptrParams.getEnvironment()) {
                    PointrEnvironment.DEV -> copyAssetFile(ptrParams.getContentInputStream(), context, "PointrContent-dev.zip")
                    PointrEnvironment.QA -> copyAssetFile(ptrParams.getContentInputStream(), context, "PointrContent-qa.zip")
                    PointrEnvironment.PREPROD -> copyAssetFile(ptrParams.getContentInputStream(), context, "PointrContent-pre.zip")
                    PointrEnvironment.INTERNAL -> copyAssetFile(ptrParams.getContentInputStream(), context, "PointrContent-int.zip")
                    else -> copyAssetFile(ptrParams.getContentInputStream(), context, "PointrContent.zip")
                }
            } else {
                when (ptrParams.getEnvironment()) {
                    PointrEnvironment.DEV -> copyAssetFile(context, "PointrContent-dev.zip")
                    PointrEnvironment.QA -> copyAssetFile(context, "PointrContent-qa.zip")
                    PointrEnvironment.PREPROD -> copyAssetFile(context, "PointrContent-pre.zip")
                    PointrEnvironment.INTERNAL -> copyAssetFile(context, "PointrContent-int.zip")
                    else -> copyAssetFile(context, "PointrContent.zip")
                }
            }

            //Copy certificate
            if (ptrParams.getCertificateInputStream() != null)
                copyAssetFile(ptrParams.getCertificateInputStream(), context, "cacert.pem")
            else
                copyAssetFile(context, "cacert.pem")

            val libVersion = "8.0.0"
            // This path relies on the certificate copy above landing at the root of filesDir under
            // the same name.
            val certificateLocation = "$pointrFilesDir/cacert.pem"
            val osVersion = Build.VERSION.SDK_INT.toString()
            val manufacturerName = Build.MANUFACTURER
            val deviceModel = Build.MODEL

            // The map holds a key only for the configured environment.
            val licenseKeyMapBuilder = EnumMap<PointrEnvironment, String>(PointrEnvironment::class.java)
            licenseKeyMapBuilder[ptrParams.getEnvironment()] = ptrParams.getLicenseKey()

            val licenseKeyMap = LicenseKeyMap(licenseKeyMapBuilder).licenseKeyMap

            // Android ID is null or empty on some devices. The fallback is a name-based UUID of
            // the concatenated Build fields, which is stable on one device but identical for
            // devices with the same build properties.
            var deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            if (deviceId.isNullOrEmpty()) {
                Plog.w("SSANDROID is empty. Creating a pseudo deviceId")
                val seed = (Build.BOARD +
                        Build.BRAND +
                        Build.DEVICE +
                        Build.DISPLAY +
                        Build.HOST +
                        Build.ID +
                        Build.MANUFACTURER +
                        Build.MODEL +
                        Build.PRODUCT +
                        Build.TAGS +
                        Build.TYPE +
                        Build.USER)
                deviceId = UUID.nameUUIDFromBytes(seed.toByteArray()).toString()
            } else {
                // if Android ID is available, concatenate it with the package name of the application
                // and hash the resulting string to obtain deviceId.
                val seed = context.packageName + deviceId
                Plog.d("DeviceId to use in uuid generation = $seed")
                // Mixing in the package name gives each app a different deviceId on the same
                // device. The seed is UTF-8 encoded before hashing.
                deviceId = UUID.nameUUIDFromBytes(seed.toByteArray()).toString()
            }
            val pointrParams = PointrParams(
                    certificateLocation,
                    ptrParams.getEnvironment(),
                    pointrFilesDir,
                    libVersion,
                    deviceModel,
                    "Android",
                    osVersion,
                    manufacturerName,
                    deviceId,
                    licenseKeyMap)
            // Assigned last, so if a copy or construction throws, instance stays null and a later
            // call to with() tries again.
            instance = Pointr(context, pointrParams)
        }


        @VisibleForTesting
        internal var instance: Pointr? = null

        /**
         * Get the Pointr object
         * @return The Pointr object which can be null if [Pointr.with] was not invoked previously
         */
        @JvmStatic
        fun getPointr(): Pointr? {
            return instance
        }

        /**
         * The same as [getPointr], read as a property from Kotlin.
         */
        val pointr: Pointr?
            @JvmSynthetic @JvmName("pointr") get() = instance

        init {
            // Runs once when the class is initialized, before any external method here can be
            // called.
            System.loadLibrary("multiplatform")
        }
    }

    @Suppress("unused")
    @JniAccess
    private fun setState(stateValue: Int) {
        // Called from the native core with a raw state value. Nothing happens unless the state
        // actually changes. Listeners are notified first, then the new value is stored under
        // POINTR_STATE. Feature availability starts on RUNNING and stops on OFF; other states
        // leave it as it is.
        val newState = State.valueOf(stateValue)
        if (state != newState) {
            state = newState!!

            notifyStateListeners()

            keyValueStore.putLong("POINTR_STATE", newState.getVal().toLong())

            if (state == State.RUNNING) {
                featureAvailabilityCoordinator.start()
            } else if (state == State.OFF) {
                featureAvailabilityCoordinator.stop()
            }
        }
    }

    /**
     * Initialize all managers alongside a basic configuration.
     * @param context used to create managers.
     * @param cppPointrParams used to create shared pointer.
     */
    private constructor(context: Context, cppPointrParams: PointrParams) {
        // The application context is kept rather than the caller's, so no Activity is held for the
        // object's lifetime.
        this.context = context.applicationContext

        // The native object is created first; every manager below wraps a handle obtained from it.
        cppPointr = createCppPointrObject0(cppPointrParams)

        val configurationManagerImpl = ConfigurationManagerImpl(getCppConfigurationManager0(cppPointr))
        _configurationManager = configurationManagerImpl
        val appStateManagerImpl = AppStateManagerImpl(getAppStateCppManager0(cppPointr), this.context)
        appStateManager = appStateManagerImpl
        _locationSharingManager = LocationSharingManagerImpl(getCppLocationSharingManager0(cppPointr))
        _poiManager = PoiManagerImpl(getCppPoiManager0(cppPointr))
        _geofenceManager = GeofenceManagerImpl(
            getCppGeofenceManager0(cppPointr),
            this.context,
            configurationManagerImpl
        )
        _userManager = UserManagerImpl(getCppUserManager0(cppPointr), this.context)
        _dataManager = DataManagerImpl(getCppDataManager0(cppPointr))
        _pathManager = PathManagerImpl(getCppPathManager0(cppPointr))
        val positionManagerImpl = PositionManagerImpl(getCppPositionManager0(cppPointr))
        _positionManager = positionManagerImpl
        _siteManager = SiteManagerImpl(getCppSiteManager0(cppPointr))
        _obstacleManager = ObstacleManagerImpl(getCppObstacleManager0(cppPointr))
        _graphManager = GraphManagerImpl(getCppGraphManager0(cppPointr))
        _arController = ARControllerImpl(getCppARController0(cppPointr))

        val internalKeyValueStore = InternalKeyValueStore(
            getCppInternalDataStorage0(cppPointr)
        )
        keyValueStore = internalKeyValueStore

        permissionRegistry = PermissionRegistry(this.context)

        val permissionManagerImpl = PermissionManagerImpl(
            this.context,
            permissionRegistry
        )
        _permissionManager = permissionManagerImpl

        // Built before the GPS tracker and BLE scanner because both take it as a dependency.
        featureAvailabilityCoordinator = FeatureAvailabilityCoordinator(
                getFeatureAvailabilityCoordinator0(cppPointr),
                this.context,
                internalKeyValueStore,
                permissionRegistry,
                permissionManagerImpl)

        FeatureTypeCoordinator(getFeatureTypeCoordinator0(cppPointr))

        val gpsTracker = GpsTracker(
            configurationManagerImpl,
            appStateManagerImpl,
            PTRGpsLocationProviderClient(
                this.context,
                permissionManagerImpl
            ),
            featureAvailabilityCoordinator
        )

        // createBleScanner reads configurationManager and appStateManager, so both must be
        // assigned above this line.
        val bleScannerWrapper = BleScannerWrapper(
            this.context,
            createBleScanner(),
            appStateManagerImpl,
            featureAvailabilityCoordinator
        )

        val locationDataSupplier = LocationDataSupplierImpl(
            getCppLocationDataSupplier0(cppPointr), this.context,
            configurationManagerImpl, configurationManagerImpl, appStateManagerImpl,
            gpsTracker,
            bleScannerWrapper
        )

        SensorDataSupplierImpl(getCppSensorDataSupplier0(cppPointr), this.context)

        connectivityCoordinator = PTRConnectivityCoordinator(
            getCppNetworkCoordinator0(cppPointr),
            PTRConnectivityProxy(this.context)
        )

        // Takes the local supplier, the same instance assigned to the field below.
        _pointrDebug = PointrDebug(configurationManagerImpl, positionManagerImpl, locationDataSupplier)

        this.locationDataSupplier = locationDataSupplier
    }

    private fun createBleScanner(): BleScanner {
        val geofenceManagerConfiguration: GeofenceManagerConfiguration =
            _configurationManager.getGlobalConfiguration().getGeofenceManagerConfiguration()
        // App state 2 is the foreground state (AppStateManagerImpl sends it on resume, 3 on stop)
        val isForeground = (appStateManager.getAppState() == 2)
        val resolver = BluetoothCrashResolver(context)
        // Scan periods are chosen once, from the app state at construction time.
        return if (isForeground) {
            BeaconScanner(context, geofenceManagerConfiguration.getScanPeriodForeground(),
                    geofenceManagerConfiguration.getBetweenScanPeriodForeground(), true,
                    resolver, _configurationManager)
        } else {
            BeaconScanner(
                    context, geofenceManagerConfiguration.getScanPeriodBackground(),
                    geofenceManagerConfiguration.getBetweenScanPeriodBackground(),
                    false, resolver, _configurationManager
            )
        }
    }

    private external fun createCppPointrObject0(cppPointrParams: PointrParams): CppSharedPtr

    private external fun startCppPointr0(pointer: CppSharedPtr)

    private external fun stopCppPointr0(pointer: CppSharedPtr)

    private external fun getCppPathManager0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getCppPositionManager0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getCppGeofenceManager0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getCppDataManager0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getCppConfigurationManager0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getCppLocationSharingManager0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getCppUserManager0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getAppStateCppManager0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getCppPoiManager0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getCppSiteManager0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getFeatureAvailabilityCoordinator0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getFeatureTypeCoordinator0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getCppObstacleManager0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getCppGraphManager0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getCppLocationDataSupplier0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getCppSensorDataSupplier0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getCppInternalDataStorage0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getCppNetworkCoordinator0(pointer: CppSharedPtr): CppSharedPtr

    private external fun getCppARController0(pointer: CppSharedPtr): CppSharedPtr

    private external fun waitUntil0(pointer: CppSharedPtr, arrSiteIds: IntArray, arrDataTypes: IntArray, timeoutInSeconds: Double): Boolean

    private external fun setNetworkProxy0(pointer: CppSharedPtr, url: String)
}
