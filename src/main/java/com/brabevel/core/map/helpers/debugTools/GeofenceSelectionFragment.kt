/*
 * Shows a dialog listing geofence events that can be simulated. onCreateView builds a flat list
 * with an enter entry and then an exit entry for every global geofence, followed by the same pair
 * for every trigger POI of site, and passes the list to GeofenceAdapter. Tapping a row dismisses
 * the dialog, stops any running debug simulation and starts a new one for that entry: GPS plus
 * geofence simulation for a geofence, and location simulation for a POI. If the list is empty, a
 * bold centred message replaces it.
 */
package com.brabevel.core.map.helpers.debugTools

import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.core.geofence.Geofence
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.helpers.UnitUtil
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation

class GeofenceSelectionFragment : DialogFragment() {
    lateinit var recyclerView: RecyclerView
    lateinit var site: Site
    /**
     * This is assigned near the end of onCreateView from the local list of the same name.
     */
    lateinit var wrappedGeofences: List<WrappedGeofence>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // With no context, for example when the fragment is detached, no view is created.
        val context = context ?: return null
        recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                recyclerView.context, DividerItemDecoration.VERTICAL
            )
        )
        // Order example: two global geofences A and B and one POI P give six rows: A enter, A
        // exit, B enter, B exit, P enter, P exit.
        val wrappedGeofences: MutableList<WrappedGeofence> = ArrayList()
        //add geofences first
        val globalGeofences = Pointr.getPointr()
            ?.geofenceManager?.getAllGlobalGeofences() ?: throw NullPointerException(
            "null cannot be cast to non-null type kotlin.collections.List<com.brabevel.core.geofence.Geofence>"
        )

        for (geofence in globalGeofences) {
            val enterGeofence = WrappedGeofence(true)
            enterGeofence.geofence = geofence
            wrappedGeofences.add(enterGeofence)
            val exitGeofence = WrappedGeofence(false)
            exitGeofence.geofence = geofence
            wrappedGeofences.add(exitGeofence)
        }


        // As with the global lookup, this throws NullPointerException when Pointr, its geofence
        // manager or the returned list is null. The dialog then fails instead of showing a partial
        // list.
        val siteGeofencePois = Pointr.getPointr()?.geofenceManager?.getTriggerPois(site)
            ?: throw NullPointerException(
                "null cannot be cast to non-null type kotlin.collections.List<com.brabevel.core.poi.models.Poi>"
            )

        for (poi in siteGeofencePois) {
            val enterPoi = WrappedGeofence(true)
            enterPoi.poi = poi
            wrappedGeofences.add(enterPoi)
            val exitPoi = WrappedGeofence(false)
            exitPoi.poi = poi
            wrappedGeofences.add(exitPoi)
        }
        this.wrappedGeofences = wrappedGeofences
        recyclerView.adapter = GeofenceAdapter(
            wrappedGeofences,
            object : GeofenceAdapter.OnGeofenceClickedListener {
                override fun onGeofenceClicked(wrappedGeofence: WrappedGeofence) {
                    dismiss()
                    //send fake gps and geofence
                    if (wrappedGeofence.isGeofence) {

                        // Builds a fake fix at the geofence's coordinates with 5 metre accuracy
                        // and the current time. The same coordinates are used for the
                        // CalculatedLocation passed to the geofence simulation.
                        val location = Location("geofenceSimulation")
                        location.latitude = wrappedGeofence.geofence.location.lat
                        location.longitude = wrappedGeofence.geofence.location.lon
                        location.accuracy = 5f
                        location.time = System.currentTimeMillis()
                        val calculatedLocation =
                            CalculatedLocation(location.latitude, location.longitude)
                        // pointrDebug may be null, and each call is then skipped. stop runs first
                        // so the previous simulation ends before the new GPS and geofence
                        // simulations start.
                        Pointr.getPointr()?.pointrDebug.apply {
                            this?.stop()
                            this?.startGpsSimulation(location)
                            this?.startGeofenceSimulation(
                                wrappedGeofence.geofence, calculatedLocation, 0,
                                wrappedGeofence.isEnter
                            )
                        }
                    } else if (wrappedGeofence.isPoi) {
                        // POI entries get only a location simulation, with no separate GPS fix.
                        Pointr.getPointr()?.pointrDebug.apply {
                            this?.stop()
                            this?.startLocationSimulation(
                                wrappedGeofence.poi,
                                0,
                                wrappedGeofence.isEnter
                            )
                        }
                    }
                }
            })
        val view: View
        if (wrappedGeofences.isNotEmpty()) {
            view = recyclerView
        } else {
            view = TextView(context).apply {
                text = "No geofences found"
                setTypeface(null, Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                gravity = Gravity.CENTER
            }
        }
        view.setBackgroundColor(Color.WHITE)
        // After the first layout pass, the width and height are forced to match the parent on
        // whatever layout params the view then has. The listener requests layout again and removes
        // itself, so it runs once.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                view.requestLayout()
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        // These params apply before the view is attached; the global-layout listener above
        // reapplies the full size after layout.
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return view
    }

    /**
     * Only one of geofence or poi is meant to be set. isPoi and isGeofence report which lateinit
     * is initialised, and reading the other one throws UninitializedPropertyAccessException.
     * isEnter defaults to true.
     */
    class WrappedGeofence(val isEnter: Boolean = true) {

        lateinit var geofence: Geofence
        lateinit var poi: Poi

        val isPoi: Boolean
            get() {
                return ::poi.isInitialized
            }
        val isGeofence: Boolean
            get() {
                return ::geofence.isInitialized
            }

        /**
         * The POI check comes first, so an entry with both values set shows as a POI. Example: a
         * geofence named X with isEnter false gives "GEO: X EXIT". An entry with neither value set
         * gives "NONE".
         */
        override fun toString(): String {
            return if (isPoi)
                "POI: ${poi.name}" + if (isEnter) " ENTER" else " EXIT"
            else
                if (isGeofence)
                    "GEO: ${geofence.name}" + if (isEnter) " ENTER" else " EXIT"
                else
                    "NONE"
        }
    }

    /**
     * Rows are plain TextViews showing each entry's toString. Clicks are forwarded to the listener
     * with the entry at the tapped position.
     */
    open class GeofenceAdapter(
        val wrappedGeofences: List<WrappedGeofence>,
        val onGeofenceClickedListener: OnGeofenceClickedListener
    ) : RecyclerView.Adapter<GeofenceAdapter.Holder>() {
        interface OnGeofenceClickedListener {
            fun onGeofenceClicked(wrappedGeofence: WrappedGeofence)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // Each holder receives the list and the listener so its click handler can look up the
            // tapped entry itself.
            return Holder(
                TextView(parent.context), wrappedGeofences, onGeofenceClickedListener
            )
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val geofence = wrappedGeofences[position]
            holder.tv.text = geofence.toString()
            holder.tv.setTypeface(null, Typeface.NORMAL)
        }

        override fun getItemCount(): Int {
            return wrappedGeofences.size
        }

        open class Holder(
            val tv: TextView, wrappedGeofences: List<WrappedGeofence>,
            onGeofenceClickedListener: OnGeofenceClickedListener
        ) : RecyclerView.ViewHolder(tv) {
            init {
                // Every row gets 15dp padding on all sides and 17sp text, and spans the full list
                // width.
                val padding = UnitUtil.convertDpToPixel(15f, tv.context).toInt()
                tv.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                tv.setPadding(padding, padding, padding, padding)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                tv.setOnClickListener { view: View ->
                    dispatchClick(
                        onGeofenceClickedListener,
                        wrappedGeofences, this, view
                    )
                }
            }

            companion object {
                private fun dispatchClick(
                    onGeofenceClickedListener: OnGeofenceClickedListener,
                    wrappedGeofences: List<WrappedGeofence>, holder: Holder, view: View
                ) {
                    // The entry is looked up by the holder's current adapter position at click
                    // time, not the position it had when bound.
                    onGeofenceClickedListener.onGeofenceClicked(wrappedGeofences[holder.adapterPosition])
                }
            }
        }
    }
}
