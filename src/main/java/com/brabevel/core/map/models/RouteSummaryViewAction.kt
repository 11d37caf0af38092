package com.brabevel.core.map.models

/**
 * What the user did on the route summary view.
 */
enum class RouteSummaryViewAction {
    /** Start button: start navigating the route. */
    NAVIGATE,

    /** Close button. */
    DISMISS
}
