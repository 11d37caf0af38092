/*
 * Exposes a lambda that reads the current zoom from MapCameraManager.
 */
package com.brabevel

internal val currentZoomSupplier = { MapCameraManager.getCurrentZoom() }
