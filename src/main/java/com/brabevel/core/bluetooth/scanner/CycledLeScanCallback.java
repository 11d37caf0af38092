/*
 * Main-thread callback contract that receives each BLE scan result and a signal when a scan cycle
 * ends.
 */
package com.brabevel.core.bluetooth.scanner;

import android.bluetooth.le.ScanResult;

import androidx.annotation.MainThread;

@MainThread
public interface CycledLeScanCallback {
    void onLeScan(ScanResult scanResult);
    void onCycleEnd();
}
