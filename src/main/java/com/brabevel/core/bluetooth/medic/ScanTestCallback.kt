/*
 * Scan callback used as a Bluetooth health test that records its outcome in the medic's
 * isBTOKAfterScanTest flag. The first scan result sets the flag true and tries to stop the scan. A
 * failure sets the flag by error code, and only an application-registration failure is also sent
 * to local receivers as an ON_SCAN_FAILED broadcast with ERROR_CODE. From Android 12 (API S)
 * onward, stopping needs BLUETOOTH_SCAN permission; without it the scan keeps running and only a
 * warning is logged.
 */
package com.brabevel.core.bluetooth.medic

import android.Manifest
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brabevel.core.nativecore.wrappers.Plog

class ScanTestCallback internal constructor(private val medic: BluetoothMedic, private val context: Context, private val scanner: BluetoothLeScanner?) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        super.onScanResult(callbackType, result)


        medic.isBTOKAfterScanTest = true
        Plog.i("Scan test succeeded")
        // An IllegalStateException from stopScan is swallowed, so the flag set above stays true.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                scanner!!.stopScan(this)
            }
            else {
                Plog.w("BLUETOOTH_SCAN permission not granted yet")
            }
        } catch (e: IllegalStateException) {
            // ignored
        }


    }

    /**
     * Batch results leave the test flag unchanged.
     */
    override fun onBatchScanResults(results: List<ScanResult>) {
        super.onBatchScanResults(results)
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        // Only SCAN_FAILED_APPLICATION_REGISTRATION_FAILED counts as a failure and is broadcast as
        // ON_SCAN_FAILED; every other code leaves the test marked as passed.
        if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            Plog.w("Scan test failed in a way we consider a failure")
            val scanFailedIntent = Intent("ON_SCAN_FAILED")
            scanFailedIntent.putExtra("ERROR_CODE", errorCode)
            LocalBroadcastManager.getInstance(context).sendBroadcast(scanFailedIntent)
            medic.isBTOKAfterScanTest = false
        }
        else {
            Plog.i("Scan test failed in a way we do not consider a failure")
            medic.isBTOKAfterScanTest = true
        }
    }
}
