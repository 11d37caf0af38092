/*
 * Shows a floating action button whose icon reflects one of five tracking-state codes and passes
 * clicks on to its listeners. Assigning state does not redraw at once; it posts a refresh that
 * copies the current state into the tag, sets the matching icon and replays hide and show when the
 * button is visible.
 */
package com.brabevel.core.map.views.tracking_mode

import android.content.Context
import android.util.ArrayMap
import android.util.AttributeSet
import android.view.View
import androidx.annotation.UiThread
import com.brabevel.core.R
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.views.helper_views.PTRFloatingActionButton
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@UiThread
class PTRMapTrackingModeButton @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defAttrStyle: Int = 0
) : PTRFloatingActionButton<PTRMapTrackingModeButton.Listener>(context, attributeSet, defAttrStyle) {

    interface Listener {
        fun onMapTrackingModeButtonStateChanged(button: PTRMapTrackingModeButton, previousState: MapTrackingMode, newState: MapTrackingMode) {}
        fun onClick() {}
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class State

    /**
     * Keys are the companion's state codes. A state outside them makes the lookups below throw.
     */
    private val stateDrawables: MutableMap<String, Int> = ArrayMap()

    @PTRMapTrackingModeButton.State
    var state: String = LOCATION_UNAVAILABLE
        set(state) {
            field = state
            // Each assignment queues its own refresh, but every refresh reads the current state,
            // so rapid changes end on the last one.
            scheduleUpdate()
        }

    init {
        // The map is filled before any posted refresh runs and looks a state up in it.
        populateDrawables()
        scheduleUpdate()

        setOnClickListener { view ->
            this.advertise { onClick() }
        }
    }

    private fun populateDrawables() {
        stateDrawables[LOCATION_UNAVAILABLE] = R.drawable.ic_tracking_mode_not_available
        stateDrawables[NO_TRACKING] = R.drawable.ic_tracking_mode_no_tracking
        stateDrawables[LOCATION_TRACKING] = R.drawable.ic_tracking_mode_location_tracking
        stateDrawables[LOCATION_TRACKING_WITH_ROTATION] = R.drawable.ic_tracking_mode_rotational_tracking
        stateDrawables[PATH_TRACKING] = R.drawable.ic_tracking_mode_path_tracking
    }

    private fun scheduleUpdate() {
        post(::refreshDrawable)
    }

    fun setDrawableForState(@PTRMapTrackingModeButton.State state: String) {
        // The icon is applied at once. If the state differs from the current one, the next queued
        // refresh puts back the current state's icon.
        setTag(state)
        setImageResource(stateDrawables[state]!!)

        if (this.state == state) {
            scheduleUpdate()
        }
    }

    private fun refreshDrawable() {
        tag = state
        setImageResource(stateDrawables[state]!!)

        // A button that is not visible is only re-iconed, so a state change never makes it appear.
        if (visibility == View.VISIBLE) {
            hide()
            show()
        }
    }

    companion object {
        /**
         * These codes are the state values, the map keys and what the tag holds.
         */
        const val LOCATION_UNAVAILABLE = "LU"
        const val NO_TRACKING = "NT"
        const val LOCATION_TRACKING = "LT"
        const val LOCATION_TRACKING_WITH_ROTATION = "RT"
        const val PATH_TRACKING = "PT"
    }

}
