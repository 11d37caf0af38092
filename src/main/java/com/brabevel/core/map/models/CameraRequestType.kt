package com.brabevel.core.map.models

/**
 * How a queued camera update is applied to the map.
 */
enum class CameraRequestType {
    /** Eased camera move. */
    Ease,

    /** Follows the user's position and heading; eased like [Ease]. */
    Tracking,

    /** Immediate camera move. */
    Move,

    /** Animated camera move. */
    Animate
}
