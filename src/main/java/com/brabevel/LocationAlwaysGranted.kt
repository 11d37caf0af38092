/*
 * Shared stateless callback reporting an Always location grant; an argument that isn't a
 * PermissionManager.Listener makes the cast throw.
 */
package com.brabevel

import com.brabevel.core.management.LocationPermissionState
import com.brabevel.core.management.PermissionManager

internal class LocationAlwaysGranted private constructor() : (Any) -> Unit {
  override fun invoke(listener: Any) {
    (listener as PermissionManager.Listener).onLocationPermissionGranted(LocationPermissionState.Always)
  }
  companion object {
    val INSTANCE = LocationAlwaysGranted()
  }
}
