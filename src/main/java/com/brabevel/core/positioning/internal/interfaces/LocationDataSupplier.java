/*
 * Declares the supplier's service state, the start and stop of a background scan, and a handler
 * for each background Bluetooth LE result with its RSSI and raw scan record.
 */
package com.brabevel.core.positioning.internal.interfaces;

import android.bluetooth.BluetoothDevice;

import com.brabevel.core.positioning.model.PositioningTypes;

/**
 * Feeds beacon readings and GPS fixes to the native positioning engine, which starts and stops it.
 */
public interface LocationDataSupplier {
    PositioningTypes.PositioningServiceState getState();

    void startAndroidOBackgroundScan();

    void stopAndroidOBackgroundScan();

    void processBackgroundLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
