package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.management.PTRListener

/**
 * Told about taps on the navigation views.
 */
interface PathFindingEventsListener : PTRListener {

    /** The cancel (or, once arrived, done) button of the navigation footer was tapped. */
    fun pathFindingDidTapClose() {}
}
