/*
 * Reacts to Bluetooth adapter state changes reported by BluetoothStateChangeReceiver. When the
 * adapter reaches STATE_OFF, it turns the medic's adapter back on and then unregisters the medic's
 * bluetoothStateListener.
 */
package com.brabevel.core.bluetooth.medic

import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.brabevel.core.receiver.BluetoothStateChangeReceiver

class BluetoothEnableListener internal constructor(private val medic: BluetoothMedic, private val context: Context) :
    BluetoothStateChangeReceiver.Listener {

    // Bluetooth turned off: turn it back on and stop listening for state changes
    override fun onBluetoothStateChanged(state: Int) {
        if (state == BluetoothAdapter.STATE_OFF) {
            medic.bluetoothAdapter!!.enable()

            BluetoothStateChangeReceiver.getInstance().unregister(
                context,
                medic.bluetoothStateListener
            )

        }
    }

    /**
     * Corruption and restore events are ignored here.
     */
    override fun onBluetoothCorrupted() {

    }

    override fun onBluetoothRestored() {

    }


}
