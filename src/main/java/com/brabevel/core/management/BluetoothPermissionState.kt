/*
 * Enum of three Bluetooth permission states, with no data or behaviour.
 */
package com.brabevel.core.management

/**
 * State of the Bluetooth permission. Ineligible: below Android 12, where Bluetooth needs no runtime
 * permission.
 */
enum class BluetoothPermissionState {
    Granted, Ineligible, Indeterminate
}
