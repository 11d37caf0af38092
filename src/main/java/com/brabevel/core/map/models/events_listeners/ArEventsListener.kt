package com.brabevel.core.map.models.events_listeners

import android.widget.ImageButton
import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.views.PTRMapFragment

/**
 * Told when the AR button of the map widget is tapped.
 */
interface ArEventsListener : PTRListener {

    /**
     * @param isARReady whether the AR controller reported that it is ready
     */
    fun onArButtonClicked(mapFragment: PTRMapFragment, arButton: ImageButton, isARReady: Boolean) {}
}
