/*
 * Shares one cycled BLE scanner among many listeners, each of which registers with its own scan
 * config. The first addListener call attaches the Bluetooth, screen and feature-availability
 * callbacks on a background executor, and removing the last listener detaches them there. Changes
 * to the listeners, the screen state or the permission and service readiness post
 * reconfigureScanning. That method merges all listener configs into one and restarts the scanner
 * only when the merged config differs from the last one applied. Scan results reach every listener
 * on the executor, with at most one dispatch queued at a time.
 */
package com.brabevel.core.bluetooth.wrapper

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.Process
import androidx.annotation.WorkerThread
import com.brabevel.BackgroundExecutor
import com.brabevel.BleScanConfig
import com.brabevel.BleScanner
import com.brabevel.core.bluetooth.scanner.CycledLeScanCallback
import com.brabevel.core.feature.FeatureAvailabilityCoordinator
import com.brabevel.core.management.AppStateManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.receiver.BluetoothStateChangeReceiver
import com.brabevel.core.receiver.ScreenOnOffReceiver
import com.brabevel.orDefault
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

internal class BleScannerWrapper(
    private val context: Context,
    private val cycledLeScanner: BleScanner,
    private val appStateManager: AppStateManager,
    private val featureAvailabilityCoordinator: FeatureAvailabilityCoordinator
) : CycledLeScanCallback,
    BluetoothStateChangeReceiver.Listener, ScreenOnOffReceiver.Listener,
    FeatureAvailabilityCoordinator.Listener {

    /**
     * Maps each listener to the config it asked for, and adding the same listener again replaces
     * its config. Every put, remove and iteration in this class also holds lock, so a loop over
     * keys or values never interleaves with a change made through this class.
     */
    private val listenerConfigs: MutableMap<Listener, BleScanConfig> =
        Collections.synchronizedMap(HashMap())
    private val lock = Any()
    /**
     * Last merged config handed to the scanner. It is null before the first merge and after the
     * last listener goes, and new merges are compared against it to decide on a restart.
     */
    private var scanConfig: BleScanConfig? = null

    /**
     * Written only in tasks posted to workerThread. It stays false when the screen receiver is
     * never registered.
     */
    private var screenOff = false
    private var screenReceiverRegistered = false

    /**
     * Result of the latest readiness check, kept so the feature callback can tell a real
     * transition from a repeated state.
     */
    private val permissionsReady = AtomicBoolean(false)
    /**
     * True from the moment a result dispatch is queued until all listeners have been called.
     */
    private val scanResultPending = AtomicBoolean(false)

    private val workerThread = BackgroundExecutor(
        BleScannerWrapper::class.java.toString(),
        Process.THREAD_PRIORITY_URGENT_AUDIO
    )

    /**
     * Any null link in the configuration chain yields false, as does a false flag.
     */
    private fun isCoreLocationEnabled(): Boolean {
        return Pointr.getPointr()?.configurationManager?.globalConfiguration?.positionManagerConfiguration?.isCoreLocationEnabled == true
    }

    /**
     * Called only inside tasks posted to workerThread. It returns early while permissions or
     * services are missing, leaves scanConfig unchanged and does not touch the scanner then.
     */
    @WorkerThread
    private fun reconfigureScanning() {
        Plog.d("Reconfiguring ble scanning")

        permissionsReady.set(arePermissionsAndServicesReady())

        if (!permissionsReady.get()) {
            Plog.w("Missing permissions or system services to start bluetooth scanning. Will be trigger once required permissions granted and services enabled!")
            return
        }

        Plog.d("Checking scan config changes")

        var configChanged = false
        val scanFilterList = ArrayList<ScanFilter>()

        // With no listeners, only a previously applied config counts as a change, and that change
        // leads to the stop below.
        if (hasNoListeners()) {
            if (scanConfig != null) {
                Plog.v("There are no active listeners and there is a previously valid scan config. Invalidating scan config")
                scanConfig = null
                configChanged = true
            } else {
                Plog.v("Previous scan config is invalid and listeners is empty. Won't update the scanning")
            }
        } else {
            val configs: Collection<BleScanConfig> = listenerConfigs.values
            var scanDuration: Long
            var silenceDuration: Long

            // The last listener may have gone since hasNoListeners(); its removal reconfigures
            // again.
            val firstConfig = synchronized(lock) { configs.firstOrNull() } ?: return
            // Initialize scanDuration and silenceDuration values with the first config's values.
            scanDuration = firstConfig.scanDurationInMillis
            silenceDuration = firstConfig.silenceDurationInMillis

            synchronized(lock) {
                // The merge keeps the longest scan and the shortest silence. For example, configs
                // (scan 5000, silence 2000) and (scan 3000, silence 1000) merge to scan 5000 and
                // silence 1000. Filters from all configs are concatenated, duplicates included.
                for (config in configs) {
                    if (config.scanDurationInMillis > scanDuration) {
                        scanDuration = config.scanDurationInMillis
                    }
                    if (config.silenceDurationInMillis < silenceDuration) {
                        silenceDuration = config.silenceDurationInMillis
                    }

                    // A config with null filters adds nothing to the list.
                    scanFilterList.addAll(config.scanFilters ?: Collections.emptyList())
                }
            }

            // Screen off with the screen receiver registered: the listeners' filters.
            // Screen off only: a single empty filter. Otherwise: no filters.
            val updatedConfig: BleScanConfig? = when {
                // Screen-off scans use filters. Below API 27 screenOff never becomes true, so the
                // merged config there always has null filters.
                screenOff && screenReceiverRegistered -> {
                    BleScanConfig(
                        scanDuration, silenceDuration,
                        scanFilterList
                    )
                }
                screenOff -> {
                    BleScanConfig(
                        scanDuration, silenceDuration,
                        Collections.singletonList(ScanFilter.Builder().build())
                    )
                }
                else -> {
                    BleScanConfig(
                        scanDuration,
                        silenceDuration, null
                    )
                }
            }

            // Equality here decides whether the running scan is left alone, so a merge that gives
            // the same values does not restart the scanner.
            if (updatedConfig == scanConfig) {
                Plog.v("Previous configuration is same as the updated configuration. Scan config = |$scanConfig|")
            } else {
                Plog.v("Scan configuration is updated. Previous Configuration = |$scanConfig|. Update Configuration = |$updatedConfig|")
                scanConfig = updatedConfig
                configChanged = true
            }
        }

        if (configChanged) {
            Plog.v("Scan config updated. Restarting the scanning!")
            Plog.d("Updating BLE scan configuration")

            // When scanConfig is null, the orDefault block stops the scanner instead.
            scanConfig?.also {
                // Only app state 2 (resumed) counts as foreground here; 3 is sent on stop.
                val applicationInForeground =
                    appStateManager.appState == 2
                cycledLeScanner.apply {
                    this.configure(
                        it.scanDurationInMillis,
                        it.silenceDurationInMillis,
                        applicationInForeground
                    )
                    this.setScanFilters(it.scanFilters)
                    // The scanner is stopped and started again so the new durations, foreground
                    // flag and filters take effect on a fresh cycle.
                    this.stop()
                    this.start()
                }
            }.orDefault {
                Plog.i("Scan configuration is null. Stop Ble scanning")
                cycledLeScanner.stop()
            }
        }
    }

    /**
     * The checks run in order and return false at the first failure: a denied location permission
     * (state 8), then location services, then Bluetooth, each of which must report exactly 3, and
     * last the core-location flag. A location state other than 5 or 8 only logs a warning.
     */
    private fun arePermissionsAndServicesReady(): Boolean {
        // Feature 3: location permission
        val locationState =
            featureAvailabilityCoordinator.isFeatureAvailable(3)

        // Only a warning; scanning goes on unless the permission is denied.
        if (locationState != 5) {
            Plog.w("Location permission is not granted as always. Please ensure to obtain Always granter permission for better performance")
        }

        if (locationState == 8) {
            Plog.w("Location permission is denied. Bluetooth scanning won't work!")
            return false
        }

        // Feature 1: location services
        if (featureAvailabilityCoordinator.isFeatureAvailable(1) != 3) {
            Plog.w("Location services are not enabled. Bluetooth scanning won't work")
            return false
        }

        // Feature 2: bluetooth
        if (featureAvailabilityCoordinator.isFeatureAvailable(2) != 3) {
            Plog.w("Bluetooth is not enabled. Bluetooth scanning won't work")
            return false
        }

        if (!isCoreLocationEnabled()) {
            Plog.w("Core location is disabled. Bluetooth scanning won't work")
            return false
        }

        Plog.v("All system services enabled and permissions granted. Bluetooth scanning is good to work")
        return true
    }

    private fun hasNoListeners(): Boolean {
        synchronized(lock) {
            return listenerConfigs.isEmpty()
        }
    }

    /**
     * Emptiness is checked before the put, so the setup task is posted ahead of the reconfigure
     * task that this call posts below.
     */
    fun addListener(config: BleScanConfig, listener: Listener) {
        if (hasNoListeners()) {
            workerThread.post {
                Plog.v("Starting ${BleScannerWrapper::class.java}")

                BluetoothStateChangeReceiver.getInstance().register(
                    context,
                    this
                )
                cycledLeScanner.addListener(this)

                // The screen receiver is registered only on API 27 and above. Only then can screen
                // state change the merged filters.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    Plog.v("Device API level is at least 27. Registering screen on/off receiver")
                    val receiver =
                        synchronized(ScreenOnOffReceiver.Companion) {
                            if (ScreenOnOffReceiver.getInstance() == null) {
                                ScreenOnOffReceiver.setInstance(ScreenOnOffReceiver())
                            }
                            ScreenOnOffReceiver.getInstance()!!
                        }.also {
                            it.register(context, this)
                        }

                    (context.getSystemService(Context.POWER_SERVICE) as PowerManager).also {
                        // Seeds the screen state from the current interactive state, because the
                        // receiver reports only later changes.
                        screenOff = !it.isInteractive
                    }

                    screenReceiverRegistered = true
                } else {
                    Plog.v("Device is not samsung and it's API level is less then 27. Won't register screen on/off receiver.")
                }

                featureAvailabilityCoordinator.addListener(this)
                // A feature change before this registration went unheard: reconfigure with the
                // readiness as it stands now.
                reconfigureScanning()
            }
        }

        synchronized(this.lock) { listenerConfigs.put(listener, config) }

        workerThread.post { reconfigureScanning() }
    }

    /**
     * A reconfiguration is posted only when the listener was actually registered, so removing an
     * unknown listener leaves the scan untouched.
     */
    fun removeListener(listener: Listener) {
        val removedConfig: BleScanConfig?

        synchronized(this.lock) { removedConfig = listenerConfigs.remove(listener) }

        if (removedConfig != null) {
            workerThread.post { reconfigureScanning() }
        } else {
            Plog.v("Removed listener is not registered previously. Won't update scan configuration")
        }

        // Once the last listener is gone, the Bluetooth and screen receivers and the scanner and
        // feature callbacks are detached on the worker thread.
        if (hasNoListeners()) {
            Plog.v("Last listener is removed.")

            workerThread.post {
                Plog.v("Stopping ${BleScannerWrapper::class.java}")

                BluetoothStateChangeReceiver.getInstance().unregister(
                    context,
                    this
                )
                cycledLeScanner.removeListener(this)
                featureAvailabilityCoordinator.removeListener(this)
                // The flag keeps the unregister call paired with an earlier register and is reset
                // so that a later start can register again.
                if (screenReceiverRegistered) {
                    ScreenOnOffReceiver.getInstance()?.unregister(context, this)
                    screenReceiverRegistered = false
                }
            }
        }
    }

    /**
     * Hands the scan result to the listeners on the worker thread. Only one dispatch is queued
     * at a time; results arriving while one is pending are dropped.
     *
     * @param scanResult
     */
    override fun onLeScan(scanResult: ScanResult) {
        if (scanResultPending.compareAndSet(false, true)) {
            workerThread.post {
                synchronized(lock) {
                    listenerConfigs.keys.forEach { it.onScanResult(scanResult) }
                }
                // Cleared only after every listener has been called, so results arriving during
                // the dispatch are dropped as well.
                scanResultPending.set(false)
            }
        }
    }

    /**
     * Unlike scan results, cycle ends are delivered directly on the scanner's callback thread and
     * are not posted to workerThread.
     */
    override fun onCycleEnd() {
        synchronized(lock) { listenerConfigs.keys.forEach { it.onCycleEnd() } }
    }

    @SuppressLint("SwitchIntDef")
    override fun onBluetoothStateChanged(bluetoothState: Int) {
        // Turning Bluetooth on restarts the scanner with the configuration it already has, without
        // merging again. The transitional states are ignored.
        when (bluetoothState) {
            BluetoothAdapter.STATE_ON -> if (isCoreLocationEnabled()) {
                cycledLeScanner.start()
            }

            BluetoothAdapter.STATE_OFF -> cycledLeScanner.stop()
        }
    }

    override fun onBluetoothCorrupted() {
        cycledLeScanner.stop()
    }

    /**
     * Starts the scanner again if core location is enabled.
     */
    override fun onBluetoothRestored() {
        if (isCoreLocationEnabled()) {
            cycledLeScanner.start()
        }
    }

    /**
     * The new screen state is stored even when core location is off, so that the next
     * reconfiguration uses it.
     */
    override fun onScreenStateChanged(screenOff: Boolean) {
        workerThread.post {
            this.screenOff = screenOff
            if (isCoreLocationEnabled()) {
                reconfigureScanning()
            }
        }
    }

    override fun onFeatureAvailabilityCoordinatorFeatureStateChanged(
        feature: Int,
        featureState: Int
    ) {
        val isReady = arePermissionsAndServicesReady()

        // The compare-and-set succeeds only when the stored value differs from the new one. For
        // example, a stored false and a new true gives compareAndSet(false, true), which succeeds
        // and posts. A stored true and a new true gives compareAndSet(false, true), which fails
        // and posts nothing.
        if (permissionsReady.compareAndSet(!isReady, isReady)) {
            Plog.i("System service and permissions state is updated. Reconfigure scanning!")
            workerThread.post { reconfigureScanning() }
        }
    }

    /**
     * Both callbacks run while lock is held and keys are being iterated, so an implementation must
     * not add or remove listeners from within them.
     */
    interface Listener {
        fun onScanResult(scanResult: ScanResult)

        fun onCycleEnd()
    }
}
