/*
 * Stateless function object that reports the On Bluetooth service state to whichever permission
 * listener it is invoked with.
 */
package com.brabevel

import com.brabevel.core.management.BluetoothServiceState
import com.brabevel.core.management.PermissionManager

internal object BluetoothOnStateNotifier : (PermissionManager.Listener) -> Unit {
    override fun invoke(listener: PermissionManager.Listener) =
        listener.onBluetoothServiceStateUpdate(BluetoothServiceState.On)
}
