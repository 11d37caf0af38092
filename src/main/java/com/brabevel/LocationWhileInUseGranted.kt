/*
 * Shared stateless callback reporting a WhileInUse location grant; an argument that isn't a
 * PermissionManager.Listener makes the cast throw.
 */
package com.brabevel

import com.brabevel.core.management.LocationPermissionState
import com.brabevel.core.management.PermissionManager

internal class LocationWhileInUseGranted private constructor() : (Any) -> Unit {
  override fun invoke(listener: Any) {
    (listener as PermissionManager.Listener).onLocationPermissionGranted(LocationPermissionState.WhileInUse)
  }
  companion object {
    val INSTANCE = LocationWhileInUseGranted()
  }
}
