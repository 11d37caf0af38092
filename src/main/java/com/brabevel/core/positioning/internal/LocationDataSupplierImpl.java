/*
 * Bridges Android positioning sources to a native location data supplier, which is reached through
 * the CppSharedPtr given to the constructor. BLE scan records come from either the foreground
 * scanner wrapper or the background scan broadcast. Each record is parsed, checked against the
 * configured beacon UUIDs and pushed to native code as RawBeaconData. GPS fixes, geofence
 * transitions and Bluetooth state changes are forwarded through the other native methods. start()
 * and stop() attach and detach the listeners, and scan periods are chosen from the app state and
 * the geofence configuration. The scan filters and the UUID list are rebuilt on every
 * configuration update and shared, under their own locks, with the scan callbacks.
 */
package com.brabevel.core.positioning.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.brabevel.BeaconParser;
import com.brabevel.BeaconReadingMonitor;
import com.brabevel.BleScanConfig;
import com.brabevel.CollectionUtilsKt;
import com.brabevel.core.bluetooth.models.RawBeaconData;
import com.brabevel.core.bluetooth.wrapper.BleScannerWrapper;
import com.brabevel.core.configuration.Configuration;
import com.brabevel.core.configuration.GeofenceManagerConfiguration;
import com.brabevel.core.geofence.GeofenceEventType;
import com.brabevel.core.geofence.GeofenceServiceEvent;
import com.brabevel.core.management.AppStateManager;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.internal.gps.GpsTracker;
import com.brabevel.core.positioning.internal.interfaces.LocationDataSupplier;
import com.brabevel.core.positioning.model.PositioningTypes;
import com.brabevel.core.receiver.BluetoothStateChangeReceiver;
import com.brabevel.core.receiver.GpsGeofenceBroadcastReceiver;
import com.brabevel.core.receiver.StartupBroadcastReceiver;
import com.brabevel.core.util.CppSharedPtr;
import com.brabevel.core.util.JniAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * One instance is the listener for the scanner wrapper, app state, Bluetooth state, geofence
 * broadcasts, configuration and GPS tracker, so every callback ends at the same native pointer.
 */
@SuppressWarnings({"checkstyle:StaticVariableName", "checkstyle:MemberName", "checkstyle:ParameterName", "checkstyle:LocalVariableName"})
public class LocationDataSupplierImpl implements
        BleScannerWrapper.Listener,
        LocationDataSupplier,
        AppStateManager.Listener,
        BluetoothStateChangeReceiver.Listener,
        GpsGeofenceBroadcastReceiver.Listener,
        ConfigurationManager.Listener,
        GpsTracker.Listener {
    // Extra set on the background scan broadcast intent.
    private static final String KEY_OSCAN = "o-scan";
    // Keys of the beacon parser's result map. The firmware, battery, unique name and tx power keys
    // also name the entries in the advertisement data sent to native code.
    private static final String POINTR_UUID_KEY = "kPTRUuidKey";
    private static final String POINTR_FIRMWARE_KEY = "kPTRFirmwareKey";
    private static final String POINTR_BATTERY_KEY = "kPTRBatteryKey";
    private static final String POINTR_UNIQUE_NAME_KEY = "kPTRUniqueNameKey";
    private static final String POINTR_TX_POWER_KEY = "kPTRTxPowerKey";
    private static final String POINTR_MAJOR_KEY = "kPTRMajorKey";
    private static final String POINTR_MINOR_KEY = "kPTRMinorKey";
    // Manufacturer ID matched by the catch-all scan filter added in updateScanFilters.
    private static final int APPLE_MANUFACTURER_ID = 76;

    // Last app state seen; updateBleScanPeriods reads it to choose between background and
    // foreground periods.
    private int appState;
    // Native supplier that every feed and advertise call targets.
    private final CppSharedPtr nativeLocationDataSupplier;
    @NonNull
    private final Context context;
    @NonNull
    private final ConfigurationManager configurationManager;
    @NonNull
    private final AppStateManager appStateManager;
    @NonNull
    private final GpsTracker gpsTracker;
    // Geofences built by the last registration; each registration rebuilds this list rather than
    // merging into it.
    private final List geofences = new ArrayList();
    private final GeofencingClient geofencingClient;
    private PendingIntent geofencePendingIntent;
    // Maps each geofence request id back to its event, so a transition is reported with the right
    // event.
    private final HashMap<String, GeofenceServiceEvent> geofenceEventsById;
    @NonNull
    private final List scanFilters = new ArrayList();
    @NonNull
    private final List<String> beaconUuids = new ArrayList<>();
    @NonNull
    private GeofenceManagerConfiguration geofenceConfiguration;
    private BluetoothAdapter bluetoothAdapter;
    // Prevents repeated start or stop. Both methods are also synchronized, so no other caller can
    // split the check from the set.
    @NonNull
    private final AtomicBoolean started;
    @NonNull
    private final BleScannerWrapper bleScannerWrapper;

    // Handle the native side returns when this object is attached to the supplier.
    @NonNull
    private final CppSharedPtr wrapperLocationDataSupplier;

    static {
        System.loadLibrary("multiplatform");
    }

    public LocationDataSupplierImpl(
            CppSharedPtr nativeLocationDataSupplier,
            @NonNull Context context,
            @NonNull ConfigurationManager configurationManager,
            @NonNull ConfigurationManager globalScopeConfigurationManager,
            @NonNull AppStateManager appStateManager,
            @NonNull GpsTracker gpsTracker,
            @NonNull BleScannerWrapper bleScannerWrapper
    ) {
        this.nativeLocationDataSupplier = nativeLocationDataSupplier;
        this.context = context;
        // The field holds the global-scope manager, which start(), stop() and configuration
        // updates use. The initial geofence configuration below is read from the first manager
        // passed in.
        this.configurationManager = globalScopeConfigurationManager;
        this.appStateManager = appStateManager;
        this.gpsTracker = gpsTracker;
        this.geofenceConfiguration = configurationManager.getGlobalConfiguration().getGeofenceManagerConfiguration();
        this.started = new AtomicBoolean(false);
        this.bleScannerWrapper = bleScannerWrapper;
        geofenceEventsById = new HashMap<>();
        // Creates the native-side wrapper around the given supplier, with this object attached.
        wrapperLocationDataSupplier = this.createAndSetNativeLocationDataSupplier0(nativeLocationDataSupplier, this);
        this.geofencingClient = LocationServices.getGeofencingClient(context);
        // Fills the UUID list and the scan filters now, so matching works before start() runs.
        updateScanFilters();
    }

    @Override
    public void onScanResult(@NotNull ScanResult scanResult) {
        int rssi = scanResult.getRssi();
        ScanRecord scanRecord = scanResult.getScanRecord();
        byte[] bytes = scanRecord.getBytes();
        // Foreground and background scans both end up in processBeaconScanRecord.
        processBeaconScanRecord(rssi, bytes);
    }

    private void processBeaconScanRecord(int rssi, byte[] bytes) {
        // A null map means the bytes were not accepted as a beacon record.
        Map beaconInfo = BeaconParser.parseBeacon(bytes);
        if (beaconInfo == null) {
            Plog.v("Found bluetooth scan record does not comply with iBeacon convention.");
            return;
        }

        RawBeaconData.Builder builder = new RawBeaconData.Builder();
        String uuid = (String)beaconInfo.get(POINTR_UUID_KEY);

        if (TextUtils.isEmpty(uuid)) {
            Plog.w("UUID is empty. Can't process scan result");
            return;
        }

        boolean matches = false;
        synchronized (beaconUuids) {
            if (!beaconUuids.isEmpty()) {
                for (String configuredUuid : beaconUuids) {
                    // Only the configured entry is upper-cased, so a match requires the parsed
                    // UUID to be upper case already.
                    if (uuid.equals(configuredUuid.toUpperCase())) {
                        matches = true;
                        break;
                    }
                }
            } else {
                // An empty list drops every reading and logs this error once per reading.
                Plog.e("Configuration UUID list is empty - will ignore beacon reading");
            }
        }

        if (!matches) {
            Plog.v("Doesn't match UUID's");
            return;
        }

        Map<String, String> advertisementData = new ArrayMap();

        boolean fieldMissingOrEmpty = false;

        Object firmware =   beaconInfo.get(POINTR_FIRMWARE_KEY);
        if (firmware != null && !firmware.equals("")) {
            advertisementData.put(POINTR_FIRMWARE_KEY, firmware.toString());
        } else {
            fieldMissingOrEmpty = true;
        }

        Object battery = beaconInfo.get(POINTR_BATTERY_KEY);
        if (battery != null && !battery.equals("")) {
            advertisementData.put(POINTR_BATTERY_KEY, battery.toString());
        } else {
            fieldMissingOrEmpty = true;
        }

        Object uniqueName = beaconInfo.get(POINTR_UNIQUE_NAME_KEY);
        if (uniqueName != null && !uniqueName.equals("")) {
            advertisementData.put(POINTR_UNIQUE_NAME_KEY, uniqueName.toString());
        } else {
            fieldMissingOrEmpty = true;
        }

        // The three optional fields travel all or none. For example, with firmware "1.2", battery
        // "" and name "B1", firmware and name are put, then all three are removed, leaving only tx
        // power.
        if (fieldMissingOrEmpty) {
            advertisementData.remove(POINTR_UNIQUE_NAME_KEY);
            advertisementData.remove(POINTR_BATTERY_KEY);
            advertisementData.remove(POINTR_FIRMWARE_KEY);
        }

        // Tx power is always put, even when the parser returned none for it.
        advertisementData.put(POINTR_TX_POWER_KEY, (String) beaconInfo.get(POINTR_TX_POWER_KEY));

        // Major and minor are unboxed from the parser's map, so both must be non-null Short
        // values. The timestamp is the processing time, not the scan time.
        RawBeaconData rawBeacon = builder.setUuid(uuid)
                .setRssi(rssi)
                .setMajor((short) beaconInfo.get(POINTR_MAJOR_KEY))
                .setMinor((Short) beaconInfo.get(POINTR_MINOR_KEY))
                .setAdvertisementData(advertisementData)
                .setTimestamp(System.currentTimeMillis())
                .build();

        // Counted only for readings that matched a UUID and were built.
        BeaconReadingMonitor.getInstance().onBeaconReading();

        feedBeaconData0(nativeLocationDataSupplier, rawBeacon);
    }

    @Override
    public void onCycleEnd() {
        // No operation
    }

    @JniAccess
    public synchronized void start() {
        if (started.get()) {
            Plog.v("Bluetooth Adapter Wrapper is already started.");
            return;
        }

        this.started.set(true);

        appStateManager.addListener(this);
        configurationManager.addListener(this);

        // Must come before updateBleScanPeriods, which picks background or foreground periods from
        // this value.
        this.appState = appStateManager.getAppState();

        updateBleScanPeriods();

        updateScanFilters();

        try {
            // The Bluetooth state receiver is registered only when a default adapter exists. Any
            // exception is logged, and start continues on to the GPS tracker.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                BluetoothStateChangeReceiver.getInstance().register(this.context, this);
            }
            else {
                Plog.w("BT is not supported, can't register bluetooth state change listener");
            }
        } catch (Exception e) {
            Plog.e("Exception while trying to start location data supplier, bluetoothStateReceiver - " + e.getMessage());
        }

        // updateBleScanPeriods has just attached this listener; when there is no enabled adapter,
        // it is taken off again.
        if(getBluetoothAdapter() == null || !getBluetoothAdapter().isEnabled()) {
            bleScannerWrapper.removeListener(this);
        }

        // GPS tracking runs whatever the Bluetooth state is.
        this.gpsTracker.addListener(this);
        this.gpsTracker.start();
    }

    // Replaces the geofences this supplier registered with those built from the given list; this
    // needs ACCESS_FINE_LOCATION.
    @JniAccess
    public void registerGeofenceEventsToGoogle(List<GeofenceServiceEvent> listOfGeofenceServiceEvents) {

        boolean isPermissionGranted =
                ContextCompat.checkSelfPermission(
                        this.context.getApplicationContext(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;

        // Without the permission, only the local list is cleared. The id map and anything already
        // registered with the client stay as they were.
        if(!isPermissionGranted) {
            Plog.w("Gps Geofencing wont work, you have to give permission to location.");
            geofences.clear();
            return;
        }

        // Removal and the later add are both asynchronous calls on the same client, using the same
        // cached PendingIntent.
        removeGeofences();

        geofences.clear();
        geofenceEventsById.clear();

        for(GeofenceServiceEvent event : listOfGeofenceServiceEvents) {

            // The request id is the event id as a string, the same key put into geofenceEventsById
            // for lookup in onGeofenceEvent. A repeated id overwrites the earlier map entry.
            geofences.add(new Geofence.Builder()
                    .setRequestId(String.valueOf(event.getId()))
                    .setCircularRegion(
                            event.getGeoCircle().getLat(),
                            event.getGeoCircle().getLon(),
                            (float) event.getGeoCircle().getRadius()
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());

            geofenceEventsById.put(event.getId(), event);
        }

        // With an empty list, nothing stays registered and the broadcast listener remains removed,
        // so no events arrive.
        if(geofences.isEmpty()) {
            Plog.w("No geofences to register. Will not do geofencing");
            return;
        }

        GpsGeofenceBroadcastReceiver.addListener(this);

        GeofencingRequest.Builder geofencingRequestBuilder = new GeofencingRequest.Builder();
        // A device already inside a geofence gets an enter transition when the geofence is added.
        geofencingRequestBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        // A copy is passed, so later changes to geofences do not alter this request.
        geofencingRequestBuilder.addGeofences(new ArrayList<>(geofences));

        geofencingClient.addGeofences(geofencingRequestBuilder.build(), getGeofencePendingIntent())
                .addOnSuccessListener(aVoid -> Plog.v("Geofences added"))
                .addOnFailureListener(e -> Plog.w("Exception while adding geofences - " + e.getMessage()));
    }

    @Override
    public void onGeofenceEvent(List<String> geofenceIds, int geofenceTransition) {

        for (String geofenceId : geofenceIds) {

            // Ids that are not in the map are skipped.
            if(geofenceEventsById.containsKey(geofenceId)) {

                GeofenceServiceEvent event = geofenceEventsById.get(geofenceId);
                if(event != null) {

                    // enter maps to event type 0, exit to event type 1
                    if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        event.setEventType(GeofenceEventType.Enter);
                    } else if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        event.setEventType(GeofenceEventType.Exit);
                    }

                    // For any other transition, the event type stays as last set, but the event is
                    // still advertised. The stored event object itself is changed.
                    advertiseGeofenceEvent0(nativeLocationDataSupplier, event);
                }

            }
        }
    }

    // Undoes start(): listeners come off, the Bluetooth receiver is unregistered and GPS stops.
    // Registered geofences and any background scan are not touched here.
    @JniAccess
    public synchronized void stop() {
        if(!started.get()) {
            Plog.v("Bluetooth Adapter Wrapper is already stopped.");
            return;
        }

        this.started.set(false);

        appStateManager.removeListener(this);
        bleScannerWrapper.removeListener(this);
        configurationManager.removeListener(this);

        if(BluetoothAdapter.getDefaultAdapter() != null) {
            try {
                // An IllegalArgumentException here is logged, and stop carries on with the GPS
                // tracker.
                BluetoothStateChangeReceiver.getInstance().unregister(this.context, this);
            } catch (IllegalArgumentException e) {
                Plog.w("BT status receiver is not registered - cannot unregister : " + e);
            }

        }

        this.gpsTracker.removeListener(this);
        this.gpsTracker.stop();
    }

    @Override
    public void onAppStateManagerChangeState(int state, int oldState) {
        // Stored before updateBleScanPeriods, which reads it.
        this.appState = state;
        updateBleScanPeriods();
    }

    @Override
    public void onConfigurationUpdate() {
        Configuration configuration = configurationManager.getGlobalConfiguration();

        updateScanFilters();
        // Must be set before updateBleScanPeriods reads its scan periods.
        this.geofenceConfiguration = configuration.getGeofenceManagerConfiguration();
        updateBleScanPeriods();
    }

    @Override
    @JniAccess
    public PositioningTypes.PositioningServiceState getState() {
        // Checks run in order, so missing coarse location permission reports not authorised even
        // on a device without Bluetooth. Geofence registration checks fine location instead.
        boolean permissionGranted =
                ContextCompat.checkSelfPermission(
                        this.context.getApplicationContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;

        if(!permissionGranted) {
            return PositioningTypes.PositioningServiceState.PositioningServiceNotAuthorised;
        }

        if(BluetoothAdapter.getDefaultAdapter() == null) {
            return PositioningTypes.PositioningServiceState.PositioningServiceUnsupportedHardware;
        }

        if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return PositioningTypes.PositioningServiceState.PositioningServiceOK;
        }

        // The adapter is present but disabled.
        return PositioningTypes.PositioningServiceState.PositioningServiceNoBluetooth;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void startAndroidOBackgroundScan() {
        ScanSettings settings;

        // Low power mode, and null filters below, so scanning is not narrowed by any filter.
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();

        BluetoothAdapter bluetoothAdapter;

        try {
            BluetoothManager bluetoothManager = (BluetoothManager) this.context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Plog.w("Failed to construct a BluetoothAdapter");
            } else if (!bluetoothAdapter.isEnabled()) {
                Plog.w("Failed to start background scan on Android O: BluetoothAdapter is not enabled");
            } else {
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                if(scanner != null) {
                    // From Android 12 the scan also needs BLUETOOTH_SCAN; without it the method
                    // returns after a warning.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                            ActivityCompat.checkSelfPermission(
                                    this.context,
                                    Manifest.permission.BLUETOOTH_SCAN
                            ) != PackageManager.PERMISSION_GRANTED) {
                        Plog.w("BLUETOOTH_SCAN permission not granted yet");
                        return;
                    }
                    // Results go to StartupBroadcastReceiver through the PendingIntent instead of
                    // a callback. Any non-zero status is treated as a failure.
                    int status = scanner.startScan(null, settings, getBackgroundScanPendingIntent());
                    if(status != 0) {
                        Plog.e("Failed to start background scan on Android O.  Code: " + status);
                    } else {
                        Plog.v("Started passive beacon scan");
                    }
                } else {
                    Plog.e("Failed to start background scan on Android O: scanner is null");
                }
            }
        } catch (SecurityException e) {
            Plog.e("SecurityException making Android O background scanner");
        } catch (NullPointerException e) {
            Plog.e("NullPointerException starting Android O background scanner : " + e);
        } catch (RuntimeException e) {
            Plog.e("Unexpected runtime exception starting Android O background scanner : " + e);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void stopAndroidOBackgroundScan() {
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) this.context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Plog.w("Failed to construct a BluetoothAdapter");
            } else if (!bluetoothAdapter.isEnabled()) {
                Plog.w("BluetoothAdapter is not enabled");
            } else {
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                if( scanner != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                            ActivityCompat.checkSelfPermission(
                                this.context,
                                Manifest.permission.BLUETOOTH_SCAN
                            ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        Plog.w("BLUETOOTH_SCAN permission not granted yet");
                        return;
                    }
                    // The intent built here equals the one used to start the scan, because extras
                    // do not count when PendingIntents are matched, so this stops that scan.
                    scanner.stopScan(getBackgroundScanPendingIntent());
                }
            }
        } catch (SecurityException e) {
            Plog.e("SecurityException stopping Android O background scanner");
        } catch (NullPointerException e) {
            Plog.e("NullPointerException stopping Android O background scanner :" + e);
        } catch (RuntimeException e) {
            Plog.e("Unexpected runtime exception stopping Android O background scanner :" + e);
        }
    }

    @Override
    public void onGpsLocationReceived(@NonNull Location gpsLocation) {
        // Location time is in milliseconds since the epoch (UTC) and accuracy is a radius in
        // meters; both are passed through unchanged.
        feedGpsData0(
                nativeLocationDataSupplier,
                gpsLocation.getLatitude(),
                gpsLocation.getLongitude(),
                gpsLocation.getAccuracy(),
                gpsLocation.getTime()
        );
    }

    @Override
    public void processBackgroundLeScan(BluetoothDevice device, int rssi, byte[] bytes) {
        // The device is ignored; only the RSSI and raw bytes are used.
        processBeaconScanRecord(rssi, bytes);
    }

    @Override
    public void onBluetoothStateChanged(int state) {
        // Transitional states, such as turning on or off, are reported as unknown.
        PositioningTypes.PositioningServiceState pstate = PositioningTypes.PositioningServiceState.PositioningServiceUnknown;

        if(state == BluetoothAdapter.STATE_OFF) {
            pstate = PositioningTypes.PositioningServiceState.PositioningServiceNoBluetooth;
        } else if(state == BluetoothAdapter.STATE_ON) {
            pstate = PositioningTypes.PositioningServiceState.PositioningServiceOK;
            // start() takes the scan listener off while Bluetooth is off, so it goes back on here.
            if (started.get()) {
                updateBleScanPeriods();
            }
        }

        advertiseBeaconDataServiceState0(nativeLocationDataSupplier, pstate);
    }

    @Override
    public void onBluetoothCorrupted() {
        // Corruption and restoration only report a state; scanning is not changed.
        PositioningTypes.PositioningServiceState pstate = PositioningTypes.PositioningServiceState.PositioningServiceError;

        advertiseBeaconDataServiceState0(nativeLocationDataSupplier, pstate);
    }

    @Override
    public void onBluetoothRestored() {
        PositioningTypes.PositioningServiceState pstate = PositioningTypes.PositioningServiceState.PositioningServiceOK;

        advertiseBeaconDataServiceState0(nativeLocationDataSupplier, pstate);
    }

    // Feeds an already-built reading, skipping the UUID check that scan records go through.
    public void feedBeaconData(RawBeaconData rawBeaconData) {
        feedBeaconData0(nativeLocationDataSupplier, rawBeaconData);
    }

    //region private functions
    private void removeGeofences() {
        // Removes the broadcast listener, then asynchronously removes every geofence added with
        // the cached PendingIntent.
        GpsGeofenceBroadcastReceiver.removeListener(this);
        geofencingClient.removeGeofences(getGeofencePendingIntent())
                .addOnSuccessListener(v -> Plog.i("Geofences removed"))
                .addOnFailureListener(e -> Plog.w("Geofences could not be removed. Error = " +
                        e.getMessage()));
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private PendingIntent getGeofencePendingIntent() {
        // Cached so that adding and removing geofences use the same PendingIntent, which removal
        // depends on.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(context, GpsGeofenceBroadcastReceiver.class);
        intent.setAction("startGpsGeofencing");
        // The geofencing service fills transition data into this intent, so from Android 12 it
        // must be mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            geofencePendingIntent = PendingIntent.getBroadcast(context, /* requestCode = */
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );
        } else {
            geofencePendingIntent = PendingIntent.getBroadcast(context, /* requestCode = */
                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return geofencePendingIntent;
    }

    private BluetoothAdapter getBluetoothAdapter() {
        try {
            // Cached once found; a null result is looked up again on the next call.
            if(bluetoothAdapter == null) {
                BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = manager.getAdapter();

                if(bluetoothAdapter == null) {
                    Plog.w("Failed to construct a BluetoothAdapter");
                }
            }
        } catch (SecurityException e) {
            // After a SecurityException, the cached value is returned, and it may be null.
            Plog.e("Cannot construct bluetooth adapter.  Security Exception");
        }

        return bluetoothAdapter;
    }

    private void updateBleScanPeriods() {
        Pointr pointr = Pointr.getPointr();
        // Reads the configuration through the global singleton, not the configurationManager
        // field, and does nothing if that is not set up yet.
        if (pointr == null || pointr.getConfigurationManager() == null) {
            Plog.w("Pointr isn't started. Won't update BLE scan periods.");
            return;
        }
        Configuration configuration = pointr.getConfigurationManager().getGlobalConfiguration();
        boolean isEnabled = configuration.getPositionManagerConfiguration().getIsCoreLocationEnabled();

        if (!isEnabled) {
            Plog.w("isCoreLocationEnabled is set to false. Won't update BLE scan periods.");
            return;
        }

        // app state 3 is the background state
        if (this.appState == 3) {
            Plog.v("get the le scanner to background.");
            // Every call passes a new BleScanConfig holding the same scanFilters list; any state
            // other than 3 gets the foreground periods.
            this.bleScannerWrapper.addListener(new BleScanConfig(
                    this.geofenceConfiguration.getScanPeriodBackground(),
                    this.geofenceConfiguration.getBetweenScanPeriodBackground(),
                    this.scanFilters
            ), this);
        } else {
            Plog.v("get the le scanner to foreground.");
            this.bleScannerWrapper.addListener(new BleScanConfig(
                    this.geofenceConfiguration.getScanPeriodForeground(),
                    this.geofenceConfiguration.getBetweenScanPeriodForeground(),
                    this.scanFilters
            ), this);
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private PendingIntent getBackgroundScanPendingIntent() {
        // Request code 0 and the same component, so the calls from start and stop resolve to the
        // same PendingIntent.
        Intent intent = new Intent(this.context, StartupBroadcastReceiver.class);
        intent.putExtra(KEY_OSCAN, true);
        // Mutable, so the system can fill in the scan results; from Android 12 the flag is required.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private void updateScanFilters() {

        final List scanFilters = new ArrayList();
        final List<String> updatedUuids = this.configurationManager.getGlobalConfiguration().getSdkConfiguration().getUuidList();
        // Malformed UUIDs are logged and left out of the filters, but they are still kept in
        // beaconUuids.
        for (String uuid : updatedUuids) {

            try {
                scanFilters.add(new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(uuid))
                        .build());
            } catch (Exception e) {
                Plog.e("Beacon UUID: " + uuid + " is not in correct format. " + e.getLocalizedMessage());
            }
        }
        // Always added, so the filter list is never empty. An empty data array puts no constraint
        // on the payload for this manufacturer ID.
        scanFilters.add(new ScanFilter.Builder().setManufacturerData(APPLE_MANUFACTURER_ID, new byte[]{}).build());
        // the lists are updated in place, since the same instances are handed to the scan configuration
        synchronized (this.scanFilters) {
            CollectionUtilsKt.replaceAll(this.scanFilters, scanFilters);
        }
        synchronized (this.beaconUuids) {
            CollectionUtilsKt.replaceAll(this.beaconUuids, updatedUuids);
        }
    }

    // Every native call except this one targets nativeLocationDataSupplier, not the handle this
    // call returns.
    private native CppSharedPtr createAndSetNativeLocationDataSupplier0(CppSharedPtr nativeLocationDataSupplier, LocationDataSupplierImpl kotlinLocationDataSupplier);
    private native void advertiseBeaconDataServiceState0(CppSharedPtr nativeLocationDataSupplier, PositioningTypes.PositioningServiceState state);
    private native void feedBeaconData0(CppSharedPtr nativeLocationDataSupplier, RawBeaconData rawBeaconData);
    private native void advertiseGeofenceEvent0(CppSharedPtr nativeLocationDataSupplier, GeofenceServiceEvent geofenceServiceEvent);
    private native void feedGpsData0(CppSharedPtr nativeLocationDataSupplier, double lat, double lon, float acc, long ts);

    //endregion
}
