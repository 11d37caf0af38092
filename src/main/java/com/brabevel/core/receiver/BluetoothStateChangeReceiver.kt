/*
 * Turns Bluetooth broadcasts into listener callbacks: adapter state changes arrive from the
 * system, while scan failures and BLE recovery arrive as local broadcasts.
 * PointrBroadcastReceiver.onReceive calls handleIntent, which picks the event by action and hands
 * one callback per listener to the advertiser; the callback then runs on a cached thread pool. The
 * errorReported flag pairs corrupted and restored events, so listeners see at most one corrupted
 * event before each restored event.
 */
package com.brabevel.core.receiver

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.util.AdvertiseFunction
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

open class BluetoothStateChangeReceiver : PointrBroadcastReceiver<BluetoothStateChangeReceiver.Listener>() {

    companion object {

        private var instance: BluetoothStateChangeReceiver? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): BluetoothStateChangeReceiver {
            if (instance == null) {
                instance = BluetoothStateChangeReceiver()
            }
            return instance!!
        }
    }

    /**
     * True from the first corrupted dispatch until a BLE_RESTORED resets it. This makes repeated
     * scan failures report only once.
     */
    private val errorReported = AtomicBoolean(false)

    /**
     * Listener callbacks are submitted here, so they run on pool threads instead of the thread
     * that delivered the broadcast.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    private fun dispatchStateChanged(state: Int) {
        // The advertiser gets a function that takes a listener; each call submits that listener's
        // callback to the executor.
        advertiser.advertise(AdvertiseFunction { listener -> executor.submit { listener.onBluetoothStateChanged(state) } })
    }

    private fun dispatchCorrupted() {
        advertiser.advertise(AdvertiseFunction { listener -> executor.submit { listener.onBluetoothCorrupted(); } })
    }

    private fun dispatchRestored() {
        advertiser.advertise(AdvertiseFunction { listener -> executor.submit { listener.onBluetoothRestored(); } })
    }

    public override fun handleIntent(context: Context, intent: Intent) {
        val intentAction = intent.action
        if (BluetoothAdapter.ACTION_STATE_CHANGED == intentAction) {
            // If EXTRA_STATE is missing, Int.MIN_VALUE is passed on to listeners as the state.
            dispatchStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE))
        }

        // intentAction may be null; Kotlin's nullable equals then returns false, so no branch
        // runs.
        if (intentAction.equals("ON_SCAN_FAILED", ignoreCase = true)) {
            // A missing ERROR_CODE falls back to -1, which matches neither checked ScanCallback
            // constant.
            val scanError = intent.getIntExtra("ERROR_CODE", -1)
            if (scanError == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                Plog.w("Detected a SCAN_FAILED_APPLICATION_REGISTRATION_FAILED.")
                // compareAndSet lets only the first failure through. Two
                // SCAN_FAILED_APPLICATION_REGISTRATION_FAILED broadcasts followed by a
                // BLE_RESTORED give one corrupted event and then one restored event.
                if (errorReported.compareAndSet(false, true)) {
                    dispatchCorrupted()
                }
            }
        } else if (intentAction.equals("ON_START_SCAN_FAILED", ignoreCase = true)) {
            val scanError = intent.getIntExtra("ERROR_CODE", -1)
            if (scanError == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED) {
                Plog.w("Detected a SCAN_FAILED_FEATURE_UNSUPPORTED")
                if (errorReported.compareAndSet(false, true)) {
                    dispatchCorrupted()
                }
            }
        } else if (intentAction.equals("BLE_RESTORED", ignoreCase = true)) {
            // A restored event is sent only if a corrupted event is still pending. A BLE_RESTORED
            // with no earlier failure does nothing.
            if (errorReported.compareAndSet(true, false)) {
                dispatchRestored();
            }
        }

    }

    override fun onRegister(context: Context) {
        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        intentFilter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        context.registerReceiver(this, intentFilter)

        // The scan failure and restore actions are app-local, so they need LocalBroadcastManager
        // and not the Context registration above.
        val localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(this, IntentFilter("ON_SCAN_FAILED"));
        localBroadcastManager.registerReceiver(this, IntentFilter("ON_START_SCAN_FAILED"));
        localBroadcastManager.registerReceiver(this, IntentFilter("BLE_RESTORED"));
    }

    override fun onUnregister(context: Context) {
        try {
            // If the system registration is already gone, the exception is logged. The local
            // unregistration below still runs.
            context.unregisterReceiver(this)
        } catch (e: IllegalArgumentException) {
            Plog.w("BT status receiver is not registered - cannot unregister : " + e)
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    interface Listener : PointrBroadcastReceiver.Listener {
        fun onBluetoothStateChanged(btState: Int)
        fun onBluetoothCorrupted();
        fun onBluetoothRestored();
    }
}
