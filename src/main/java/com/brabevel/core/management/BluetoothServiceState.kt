/*
 * Plain enum of the three Bluetooth service states, carrying no data.
 */
package com.brabevel.core.management

/**
 * State of the device's Bluetooth service, as reported to [PermissionManager.Listener].
 */
enum class BluetoothServiceState {
    On, Off, Corrupted
}
