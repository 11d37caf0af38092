/*
 * Runs a recovery cycle shared with BluetoothEnableListener and ScanTestCallback, coordinated by
 * the isBTOKAfterScanTest flag. A corruption report clears the flag and disables the adapter. A
 * change to the on state starts a scan test while the flag is still false. Setting the flag back
 * to true sends the restored broadcast.
 */
package com.brabevel.core.bluetooth.medic

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.receiver.BluetoothStateChangeReceiver

/**
 * Heals a Bluetooth stack whose scanning is reported corrupted: it turns Bluetooth off and
 * [BluetoothEnableListener] turns it on again. Once Bluetooth is on, a scan test
 * ([ScanTestCallback]) checks that scanning works; a pass broadcasts BLE_RESTORED.
 */
class BluetoothMedic(private val context: Context) : BluetoothStateChangeReceiver.Listener {

    /**
     * Null when the device has no Bluetooth service or adapter. Then a corruption report only
     * clears the flag, and nothing restarts.
     */
    val bluetoothAdapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    /**
     * Turns Bluetooth on again once it is off. Registered only while Bluetooth restarts.
     */
    val bluetoothStateListener: BluetoothStateChangeReceiver.Listener = BluetoothEnableListener(this, context)

    /**
     * Result of the last scan test. A pass after a failure or a corruption broadcasts BLE_RESTORED.
     */
    var isBTOKAfterScanTest: Boolean = true
        set(value) {
            // Only a change from false to true counts: setting true while already true, e.g. two
            // passing tests in a row, broadcasts nothing.
            val restored = value && !field
            field = value
            if (restored) {
                Plog.i("Bluetooth scanning works again")
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("BLE_RESTORED"))
            }
        }

    @SuppressLint("MissingPermission")
    override fun onBluetoothCorrupted() {
        isBTOKAfterScanTest = false
        val adapter = bluetoothAdapter ?: return
        Plog.w("Bluetooth is corrupted. Restarting it")
        BluetoothStateChangeReceiver.getInstance().register(context, bluetoothStateListener)
        try {
            adapter.disable()
        } catch (e: SecurityException) {
            Plog.w("Can't restart Bluetooth: $e")
        }
    }

    @SuppressLint("MissingPermission")
    override fun onBluetoothStateChanged(btState: Int) {
        // Ignores every state other than on, and also an on state when the last test passed, so
        // ordinary toggles start no scan.
        if (btState != BluetoothAdapter.STATE_ON || isBTOKAfterScanTest) {
            return
        }
        val scanner = bluetoothAdapter?.bluetoothLeScanner ?: return
        try {
            scanner.startScan(ScanTestCallback(this, context, scanner))
        } catch (e: SecurityException) {
            Plog.w("Can't run the scan test: $e")
        }
    }

    override fun onBluetoothRestored() {
    }
}
