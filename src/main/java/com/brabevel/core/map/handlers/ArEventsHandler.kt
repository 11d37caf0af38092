/*
 * Reacts to a tap on the map's AR button. It opens the AR activity when the shared permission
 * manager reports camera access, and otherwise requests that access only when the manager says a
 * request should be made.
 */
package com.brabevel.core.map.handlers

import android.widget.ImageButton

import com.brabevel.core.management.Pointr
import com.brabevel.core.map.models.events_listeners.ArEventsListener
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.nativecore.wrappers.Plog

open class ArEventsHandler : ArEventsListener {

    override fun onArButtonClicked(mapFragment: PTRMapFragment, arButton: ImageButton, isARReady: Boolean) {
        // Camera permission
        val permissionManager = Pointr.getPointr()?.permissionManager

        if (permissionManager?.hasCameraPermission == true) {
            mapFragment.startARActivity()
        } else { // missing camera permission.
            // A missing Pointr or permission manager gives false here, so nothing is requested.
            val shouldAsk = permissionManager?.shouldRequestCameraPermission == true

            Plog.d("Camera permission is not present, asking for permission: $shouldAsk")

            if (shouldAsk) {
                // requireActivity throws if the fragment is detached.
                permissionManager?.requestCameraPermission(
                        mapFragment.requireActivity(),
                        PTRMapFragment.CAMERA_PERMISSION_RC)
            }
        }
    }
}
