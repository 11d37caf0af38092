package com.brabevel.core.map.models

/**
 * What the user did on the POI details view.
 */
enum class PoiDetailViewAction {
    /** Route button: calculate a route and show its summary. */
    Navigate,

    /** Route button while the route summary is turned off: start navigating at once. */
    NavigateWithoutRouteSummary,

    /** Close button. */
    Dismiss,

    /** The view was expanded. */
    Expand
}
