/*
 * Defines the contract that BeaconScanner implements; listeners come and go through Advertiser.
 */
package com.brabevel

import android.bluetooth.le.ScanFilter
import com.brabevel.core.bluetooth.scanner.CycledLeScanCallback
import com.brabevel.core.management.interfaces.Advertiser

/**
 * A BLE scanner that scans in cycles: a scan, then a silence. Listeners get every scan result and
 * the end of every cycle.
 */
interface BleScanner : Advertiser<CycledLeScanCallback> {

    /**
     * In BeaconScanner these values apply from the next scan start, not to the running scan.
     */
    fun configure(scanDurationInMillis: Long, silenceDurationInMillis: Long, foreground: Boolean)

    /**
     * Null scans without filters.
     */
    fun setScanFilters(scanFilters: List<ScanFilter>?)

    fun start()

    fun stop()
}
