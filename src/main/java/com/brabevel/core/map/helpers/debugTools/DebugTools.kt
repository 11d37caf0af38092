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

/**
 * Holds the map view only weakly, so these debug controls never keep a discarded map alive. The
 * map level controller is held strongly.
 */
internal class DebugTools(
    map: MapView,
    private val mapDataWorker: MapLevelController
) {

    private val mapRef: WeakReference<MapView> = WeakReference(map)
    private var pinControl: PinControlView? = null
    private var bButton: Button? = null
    private var gButton: Button? = null

    /**
     * Adds the pin joystick and the beacon (B) and geofence (G) selection buttons to the map's parent view,
     * or removes them again.
     *
     * @param isEnabled setting this as true will add the pin-joystick and selection buttons to the map and setting this as false will remove them
     */
    fun enablePinJoystick(isEnabled: Boolean) {
        // If the map view has already been collected, there is nothing to attach to, so the call
        // logs and returns.
        val weakReferenceMapView = mapRef.get()
        if (weakReferenceMapView == null) {
            Plog.v("MapView is null. Cant change joystick state!")
            return
        }

        // Wait until the map view is attached to a window before adding the controls
        if (!weakReferenceMapView.isAttachedToWindow && isEnabled) {
            // The listener runs this method again once the view is attached, then unregisters
            // itself, so it fires only once. A disable request while detached skips this and goes
            // straight to removal.
            weakReferenceMapView.addOnAttachStateChangeListener(object :
                View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    enablePinJoystick(isEnabled)
                    weakReferenceMapView.removeOnAttachStateChangeListener(this)
                }

                override fun onViewDetachedFromWindow(v: View) {

                }

            })
            return
        }

        // The cast assumes the map's parent is a ViewGroup. The CoordinatorLayout params below
        // only take effect if that parent is a CoordinatorLayout.
        val parent = weakReferenceMapView.getParent() as ViewGroup

        if (isEnabled) {
            // Controls already added stay; a second enable adds no second set.
            if (pinControl?.parent != null) return
            val context = weakReferenceMapView.context
            pinControl = PinControlView(context)
            val layoutParams = CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            pinControl!!.layoutParams = layoutParams
            pinControl!!.mapDataWorker = WeakReference(mapDataWorker)
            parent.addView(pinControl)

            // Both buttons share this one drawable, so changing it restyles both.
            val bLocationControlBackground = GradientDrawable()
            bLocationControlBackground.color = ColorStateList.valueOf(
                ContextCompat.getColor(
                    weakReferenceMapView.context,
                    R.color.white
                )
            )
            bLocationControlBackground.cornerRadius = 30f

            bButton = Button(weakReferenceMapView.context).also {
                it.id = View.generateViewId()
                it.background = bLocationControlBackground
                it.setTextColor(
                    ContextCompat.getColor(
                        weakReferenceMapView.context,
                        R.color.blue
                    )
                )
                it.text = "B"
                it.setOnClickListener {
                    showBeaconSelection(weakReferenceMapView, it)
                }
            }

            val bLayoutParams = CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            bLayoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            bLayoutParams.topMargin = UnitUtil.convertDpToPixel(
                128f,
                weakReferenceMapView.context
            ).toInt()
            parent.addView(bButton, bLayoutParams)

            gButton = Button(weakReferenceMapView.context).also {
                it.text = "G"
                it.background = bLocationControlBackground
                it.setTextColor(
                    ContextCompat.getColor(
                        weakReferenceMapView.context,
                        R.color.blue
                    )
                )
                it.setOnClickListener { view ->
                    showGeofenceSelection(this, weakReferenceMapView, view)
                }
            }

            val gLayoutParams = CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            gLayoutParams.gravity = Gravity.END or Gravity.TOP
            gLayoutParams.leftMargin = UnitUtil.convertDpToPixel(
                32f,
                weakReferenceMapView.context
            ).toInt()
            gLayoutParams.topMargin = UnitUtil.convertDpToPixel(
                128f,
                weakReferenceMapView.context
            ).toInt()
            // G is anchored to B's id with END anchor gravity so it sits beside B. Its margins
            // apply on top of that.
            gLayoutParams.anchorId = bButton!!.id;
            gLayoutParams.anchorGravity = Gravity.END
            parent.addView(gButton, gLayoutParams)
        } else {
            // The fields keep their references after removal. Each enable builds new views and
            // overwrites them.
            arrayOf(pinControl, bButton, gButton).forEach { parent.removeView(it) }
        }
    }

    companion object {
        /**
         * Assumes the map view's context is a FragmentActivity; any other context makes the cast
         * throw ClassCastException.
         */
        private fun showBeaconSelection(mapView: MapView, clickedView: View) {
            (mapView.context as FragmentActivity).run {
                BeaconSelectionFragment().show(
                    supportFragmentManager,
                    BeaconSelectionFragment::class.simpleName
                )
            }
        }

        private fun showGeofenceSelection(debugTools: DebugTools, mapView: MapView,
                                          clickedView: View) {
            val fragment = GeofenceSelectionFragment()
            // With no selected site, the dialog is not shown at all.
            val selectedSite = debugTools.mapDataWorker.selectedSite ?: return
            fragment.site = selectedSite
            fragment.show(
                (mapView.context as FragmentActivity).supportFragmentManager,
                "GeofenceSelectionFragment"
            )
        }
    }
}
