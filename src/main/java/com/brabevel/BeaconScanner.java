/*
 * start marks the scanner running and posts the first cycle to the main thread. Each started scan
 * schedules endCycle after scanPeriod; endCycle stops the scan, notifies listeners and, while
 * running stays true, schedules the next cycle after betweenScanPeriod. stop clears running, drops
 * every pending main-thread task and posts a final stop. running is shared across threads and
 * changed only in the synchronized start and stop, while scanning and all scanner calls stay on
 * the main thread.
 */
package com.brabevel;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;

import com.brabevel.core.bluetooth.BluetoothCrashResolver;
import com.brabevel.core.bluetooth.medic.BluetoothMedic;
import com.brabevel.core.bluetooth.scanner.CycledLeScanCallback;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.receiver.BluetoothStateChangeReceiver;
import com.brabevel.core.util.PTRAdvertiserImpl;

import java.util.List;

/**
 * Scans for BLE advertisements in cycles: a scan of the scan period, then a silence of the
 * between-scan period, after which the listeners get onCycleEnd. Each result reaches the listeners
 * through BleScanCallback. Scans start and stop on the main thread. From its first start, the crash
 * resolver watches for Bluetooth crashes and, when the configuration asks for it, the medic restarts
 * a corrupted Bluetooth.
 */
public class BeaconScanner extends PTRAdvertiserImpl<CycledLeScanCallback> implements BleScanner {
    final Context context;
    /**
     * When the running scan started, if it runs in the background; 0 otherwise.
     */
    volatile long backgroundScanStartTime = 0;

    private final BluetoothCrashResolver crashResolver;
    private final ConfigurationManager configurationManager;
    private final BluetoothMedic medic;
    /**
     * Every posted task goes through this handler, so stop can cancel all of them at once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One callback object serves every scan, so stopScan names the same callback that started the
     * scan.
     */
    private final BleScanCallback scanCallback = new BleScanCallback(this);

    private volatile long scanPeriod;
    private volatile long betweenScanPeriod;
    private volatile boolean foreground;
    private volatile List<ScanFilter> scanFilters;
    /**
     * Set by start and cleared by stop; main-thread code reads it to decide whether to begin or
     * continue a cycle.
     */
    private volatile boolean running = false;
    private boolean crashResolverListening = false;
    /**
     * Touched on the main thread only.
     */
    private boolean scanning = false;

    public BeaconScanner(Context context, int scanPeriod, int betweenScanPeriod, boolean foreground,
                         BluetoothCrashResolver crashResolver, ConfigurationManager configurationManager) {
        this.context = context;
        this.scanPeriod = scanPeriod;
        this.betweenScanPeriod = betweenScanPeriod;
        this.foreground = foreground;
        this.crashResolver = crashResolver;
        this.configurationManager = configurationManager;
        this.medic = new BluetoothMedic(context);
    }

    @Override
    public void configure(long scanDurationInMillis, long silenceDurationInMillis, boolean foreground) {
        // These values are read when a scan starts, so a change applies from the next cycle. An
        // endCycle already scheduled keeps its old delay.
        this.scanPeriod = scanDurationInMillis;
        this.betweenScanPeriod = silenceDurationInMillis;
        this.foreground = foreground;
    }

    @Override
    public void setScanFilters(List<ScanFilter> scanFilters) {
        // The filters are read at the next scan start; a running scan keeps the filters it began
        // with.
        this.scanFilters = scanFilters;
    }

    @Override
    public synchronized void start() {
        // A second start while running returns at once, so one running period never posts two
        // first cycles.
        if (running) {
            return;
        }
        // With core Bluetooth disabled in the position manager configuration, running stays false
        // and nothing is registered.
        if (!configurationManager.getGlobalConfiguration().getPositionManagerConfiguration().getIsCoreBluetoothEnabled()) {
            Plog.w("Core bluetooth is disabled. Won't scan");
            return;
        }
        running = true;
        // The resolver and the medic stay registered after stop, so they still see Bluetooth come back on.
        if (!crashResolverListening) {
            crashResolverListening = true;
            crashResolver.startListening();
        }
        // This is checked on every start, so the medic is registered again by each start while the
        // setting is on.
        if (configurationManager.getGlobalConfiguration().getPositionManagerConfiguration().getShouldRestartBleWhenCorrupted()) {
            BluetoothStateChangeReceiver.getInstance().register(context, medic);
        }
        mainHandler.post(new ScanStarter(this));
    }

    @Override
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Drops a pending cycle, so no scan starts after this stop.
        mainHandler.removeCallbacksAndMessages(null);
        // The stop itself is posted so the scanner is touched only on the main thread, after the
        // queued work has been dropped.
        mainHandler.post(() -> startScan(false));
    }

    /**
     * Starts a scan cycle, or with false stops the running scan.
     */
    @MainThread
    @SuppressLint("MissingPermission")
    void startScan(boolean enable) {
        // The scanner is fetched afresh on each call, since the adapter gives none while Bluetooth
        // is off.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Plog.w("No BLE scanner. Is bluetooth turned on?");
            scanning = false;
            return;
        }
        try {
            if (!enable) {
                // stopScan runs only for a scan this class started, but backgroundScanStartTime
                // goes back to 0 either way.
                if (scanning) {
                    scanner.stopScan(scanCallback);
                }
                scanning = false;
                backgroundScanStartTime = 0;
                return;
            }
            // A cycle that arrives after stop, or while a scan already runs, does nothing.
            if (!running || scanning) {
                return;
            }
            if (crashResolver.isRecovering()) {
                Plog.w("Bluetooth is recovering from a crash. Scan postponed by a cycle");
                // The retry waits one full cycle; with a 1000 ms scan and a 4000 ms silence, that
                // is 5000 ms.
                mainHandler.postDelayed(new ScanStarter(this), scanPeriod + betweenScanPeriod);
                return;
            }
            // Foreground scans use low latency for quick results; background scans use low power.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(foreground ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER)
                    .build();
            scanner.startScan(scanFilters, settings, scanCallback);
            scanning = true;
            backgroundScanStartTime = foreground ? 0 : System.currentTimeMillis();
            // Schedules the end of the cycle. With scanPeriod 1000 and betweenScanPeriod 4000, the
            // scan runs from 0 to 1000 ms and the next one starts at 5000 ms.
            mainHandler.postDelayed(this::endCycle, scanPeriod);
        } catch (IllegalStateException | SecurityException e) {
            // startScan throws these when the adapter is off or a permission is missing. No
            // further cycle is scheduled here, so scanning resumes only through a stop followed by
            // a start.
            Plog.e("Can't scan: " + e.getMessage());
            scanning = false;
        }
    }

    @MainThread
    private void endCycle() {
        // The scan is stopped before listeners hear onCycleEnd, so they see a closed cycle.
        startScan(false);
        advertise(CycledLeScanCallback::onCycleEnd);
        // running is checked after the notification, so a stop made by a listener prevents the
        // next cycle.
        if (running) {
            mainHandler.postDelayed(new ScanStarter(this), betweenScanPeriod);
        }
    }
}
