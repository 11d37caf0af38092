/*
 * Shared stateless callback reporting a camera grant; an argument that isn't a
 * PermissionManager.Listener makes the cast throw.
 */
package com.brabevel

import com.brabevel.core.management.PermissionManager

internal class CameraPermissionGranted private constructor() : (Any) -> Unit {
  override fun invoke(listener: Any) {
    (listener as PermissionManager.Listener).onCameraPermissionGranted()
  }
  companion object {
    val INSTANCE = CameraPermissionGranted()
  }
}
