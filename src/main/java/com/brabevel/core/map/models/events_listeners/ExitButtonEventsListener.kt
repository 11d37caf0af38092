/*
 * Optional callback for the exit button. The default body does nothing, so implementers override
 * it only when they need it.
 */
package com.brabevel.core.map.models.events_listeners

import android.widget.TextView
import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.views.PTRMapWidgetFragment

/**
 * Told when the exit button of the map widget is tapped.
 */
interface ExitButtonEventsListener : PTRListener {

    fun onExitClicked(mapWidget: PTRMapWidgetFragment, exitButton: TextView) {}
}
