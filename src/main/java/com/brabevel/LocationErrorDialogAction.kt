/*
 * Shows an error dialog when navigation cannot go on: invoke posts to the fragment's main-thread
 * executor, and there one error is picked, turned into image, title and message resources, and
 * shown in a PTRDialog. The first matching case wins, so with both Bluetooth and location services
 * off the dialog reports NoBluetooth.
 */
package com.brabevel

import android.bluetooth.BluetoothManager
import android.content.Context.BLUETOOTH_SERVICE
import android.content.Context.LOCATION_SERVICE
import android.location.LocationManager
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.map.models.getImageId
import com.brabevel.core.map.models.getMessageId
import com.brabevel.core.map.models.getTitleId
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.helper_views.PTRDialog

internal class LocationErrorDialogAction(private val fragment: PTRMapWidgetFragment, val mapWidget: PTRMapWidgetFragment) :
    () -> Unit {
    override fun invoke() {
        postErrorDialog()
    }

    private fun postErrorDialog() {
        fragment.executor.postToMainThread {
            showLocationErrorDialog(mapWidget, fragment)
        }
    }

    companion object {
        private fun showLocationErrorDialog(mapWidget: PTRMapWidgetFragment, fragment: PTRMapWidgetFragment) {
            val location = mapWidget.mapFragment?.locationWorker?.currentLocation

            val bleManager = fragment.context?.getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager
            val err = when {
                // If the context or the Bluetooth service is missing, this comparison is false, so
                // NoBluetooth is not reported.
                bleManager?.adapter?.isEnabled == false -> {
                    PTRError.NoBluetooth
                }
                (fragment.context?.getSystemService(LOCATION_SERVICE) as? LocationManager)?.isProviderEnabled(
                    LocationManager.GPS_PROVIDER
                ) == false &&
                (fragment.context?.getSystemService(LOCATION_SERVICE) as? LocationManager)?.isProviderEnabled(
                    LocationManager.NETWORK_PROVIDER
                ) == false -> {
                    // This case is reached only when both the GPS and network providers report
                    // disabled; one enabled provider skips it.
                    PTRError.NoLocationServices
                }
                // A location that is geo-valid but not valid counts as off site. A non-null
                // location that is not geo-valid skips this case and the next one and ends as
                // NoPath.
                location?.isGeoValid == true && location.isValid == false -> {
                    PTRError.LocationOffSite
                }
                location == null -> {
                    PTRError.NoLocation
                }
                else -> {
                    PTRError.NoPath
                }
            }
            // Errors without an image use the no-path image, and a null message id leaves the
            // message null.
            val dialogModel = PTRDialog.PtrDialogModel(err.getImageId() ?: com.brabevel.core.R.drawable.ic_no_path_image,
                fragment.context?.getString(err.getTitleId()),
                err.getMessageId()?.let { fragment.context?.getString(it) },
                fragment.getString(com.brabevel.core.R.string.ok))
            PTRDialog(fragment.requireContext(), dialogModel).show()
        }
    }
}
