/*
 * Adds a debug overlay on top of the map's parent layout: a PinControlView joystick at the bottom
 * centre, plus two buttons near the top that open dialog pickers for beacons and geofences. The
 * map is held through a WeakReference, so once it has been collected, calls only log and return.
 * Enabling before the map is attached to a window defers the work to an attach listener, which
 * calls enablePinJoystick again. The joystick gets a weak reference to the MapLevelController, and
 * the geofence picker reads that controller's selected site at click time.
 */
package com.brabevel.core.map.helpers.debugTools

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.mapbox.mapboxsdk.maps.MapView
import com.brabevel.MapLevelController
import com.brabevel.core.R
import com.brabevel.core.map.helpers.UnitUtil
import com.brabevel.core.map.views.helper_views.joystick.PinControlView
import com.brabevel.core.nativecore.wrappers.Plog
import java.lang.ref.WeakReference

internal class DebugTools(
    map: MapView,
    private val mapDataWorker: MapLevelController
) {

    private val mapRef: WeakReference<MapView> = WeakReference(map)
    /**
     * These keep the views that were added so the disable branch can remove exactly those views.
     * They are not cleared on removal, so the parent check in the enable branch decides whether a
     * new set is built.
     */
    private var pinControl: PinControlView? = null
    private var beaconButton: Button? = null
    private var geofenceButton: Button? = null

    /**
     * Adds the pin joystick and the beacon (B) and geofence (G) selection buttons to the map's parent view,
     * or removes them again.
     *
     * @param isEnabled setting this as true will add the pin-joystick and selection buttons to the map and setting this as false will remove them
     */
    fun enablePinJoystick(isEnabled: Boolean) {
        val mapView = mapRef.get()
        if (mapView == null) {
            Plog.v("MapView is null. Cant change joystick state!")
            return
        }

        // Wait until the map view is attached to a window before adding the controls
        if (!mapView.isAttachedToWindow && isEnabled) {
            // The listener removes itself after its first call, so a later re-attach adds nothing
            // more. A detach event does nothing.
            mapView.addOnAttachStateChangeListener(object :
                View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    enablePinJoystick(isEnabled)
                    mapView.removeOnAttachStateChangeListener(this)
                }

                override fun onViewDetachedFromWindow(v: View) {

                }

            })
            return
        }

        // The cast throws ClassCastException if the map's parent is not a ViewGroup. Gravity,
        // margins and anchoring below use CoordinatorLayout.LayoutParams, so placement relies on
        // the parent honouring those params.
        val parent = mapView.getParent() as ViewGroup

        if (isEnabled) {
            // Controls already added stay; a second enable adds no second set.
            if (pinControl?.parent != null) return
            val context = mapView.context
            pinControl = PinControlView(context)
            val layoutParams = CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            pinControl!!.layoutParams = layoutParams
            pinControl!!.mapDataWorker = WeakReference(mapDataWorker)
            parent.addView(pinControl)

            // One drawable is shared by both buttons, so a change to its colour or corner radius
            // shows on both.
            val buttonBackground = GradientDrawable()
            buttonBackground.color = ColorStateList.valueOf(
                ContextCompat.getColor(
                    mapView.context,
                    R.color.white
                )
            )
            buttonBackground.cornerRadius = 30f

            beaconButton = Button(mapView.context).also {
                // The generated id lets the geofence button anchor to this button; without an id,
                // anchorId would point at no view.
                it.id = View.generateViewId()
                it.background = buttonBackground
                it.setTextColor(
                    ContextCompat.getColor(
                        mapView.context,
                        R.color.blue
                    )
                )
                it.text = "B"
                it.setOnClickListener {
                    showBeaconSelection(mapView, it)
                }
            }

            val beaconLayoutParams = CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            beaconLayoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            beaconLayoutParams.topMargin = UnitUtil.convertDpToPixel(
                128f,
                mapView.context
            ).toInt()
            parent.addView(beaconButton, beaconLayoutParams)

            geofenceButton = Button(mapView.context).also {
                it.text = "G"
                it.background = buttonBackground
                it.setTextColor(
                    ContextCompat.getColor(
                        mapView.context,
                        R.color.blue
                    )
                )
                it.setOnClickListener { view ->
                    showGeofenceSelection(this, mapView, view)
                }
            }

            val geofenceLayoutParams = CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The G button is placed against the end edge of B through anchorId and anchorGravity.
            // Its own gravity and the 32dp and 128dp margins then offset it from that point.
            geofenceLayoutParams.gravity = Gravity.END or Gravity.TOP
            geofenceLayoutParams.leftMargin = UnitUtil.convertDpToPixel(
                32f,
                mapView.context
            ).toInt()
            geofenceLayoutParams.topMargin = UnitUtil.convertDpToPixel(
                128f,
                mapView.context
            ).toInt()
            geofenceLayoutParams.anchorId = beaconButton!!.id;
            geofenceLayoutParams.anchorGravity = Gravity.END
            parent.addView(geofenceButton, geofenceLayoutParams)
        } else {
            // The views are removed by reference. The fields keep them, so a later enable sees
            // pinControl detached and builds a fresh joystick and buttons.
            arrayOf(pinControl, beaconButton, geofenceButton).forEach { parent.removeView(it) }
        }
    }

    companion object {
        /**
         * The map's context is cast to FragmentActivity to reach its fragment manager, so the map
         * must be hosted in one.
         */
        private fun showBeaconSelection(mapView: MapView, clickedView: View) {
            (mapView.context as FragmentActivity).run {
                BeaconSelectionFragment().show(
                    supportFragmentManager,
                    BeaconSelectionFragment::class.simpleName
                )
            }
        }

        /**
         * Nothing is shown when the controller has no selected site. The site has to be assigned
         * before show because the fragment's onCreateView reads that lateinit property.
         */
        private fun showGeofenceSelection(debugTools: DebugTools, mapView: MapView,
                                          clickedView: View) {
            val fragment = GeofenceSelectionFragment()
            val selectedSite = debugTools.mapDataWorker.selectedSite ?: return
            fragment.site = selectedSite
            fragment.show(
                (mapView.context as FragmentActivity).supportFragmentManager,
                "GeofenceSelectionFragment"
            )
        }
    }
}
