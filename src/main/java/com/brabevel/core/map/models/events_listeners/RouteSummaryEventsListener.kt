/*
 * Single optional callback that receives which button was tapped, NAVIGATE or DISMISS, and the
 * view it came from. The default does nothing.
 */
package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.RouteSummaryViewAction
import com.brabevel.core.map.views.route.RouteSummaryView

/**
 * Told about taps on the route summary view.
 */
interface RouteSummaryEventsListener : PTRListener {

    fun onRouteSummaryViewAction(routeSummaryViewAction: RouteSummaryViewAction, routeSummaryView: RouteSummaryView) {}
}
