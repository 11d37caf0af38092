/*
 * Shared stateless callback reporting that Bluetooth permission is Granted; an argument that isn't
 * a PermissionManager.Listener makes the cast throw.
 */
package com.brabevel

import com.brabevel.core.management.BluetoothPermissionState
import com.brabevel.core.management.PermissionManager

internal class BluetoothPermissionGranted private constructor() : (Any) -> Unit {
  override fun invoke(listener: Any) {
    (listener as PermissionManager.Listener).onBluetoothPermissionGranted(BluetoothPermissionState.Granted)
  }
  companion object {
    val INSTANCE = BluetoothPermissionGranted()
  }
}
