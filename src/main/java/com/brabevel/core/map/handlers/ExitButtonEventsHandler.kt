/*
 * Closes the host activity when the map widget's exit button is tapped, first switching to the UI
 * thread through the widget's executor.
 */
package com.brabevel.core.map.handlers

import android.widget.TextView

import com.brabevel.core.map.models.events_listeners.ExitButtonEventsListener
import com.brabevel.core.map.views.PTRMapWidgetFragment

open class ExitButtonEventsHandler: ExitButtonEventsListener {
    override fun onExitClicked(mapWidget: PTRMapWidgetFragment, exitButton: TextView) {
        mapWidget.executor.runOnUiThread {
            finishActivity(mapWidget)
        }
    }

    private fun finishActivity(fragment: PTRMapWidgetFragment) {
        // Does nothing if the fragment is no longer attached to an activity.
        fragment.activity?.finish()
    }
}
