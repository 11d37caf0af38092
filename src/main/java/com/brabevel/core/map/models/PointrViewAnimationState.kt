/*
 * Marks a component view as showing, hiding, or neither.
 */
package com.brabevel.core.map.models

/**
 * Show / hide animation state of a map component view.
 */
enum class PointrViewAnimationState {
    UNDEFINED,
    ANIM_STATE_SHOWING,
    ANIM_STATE_HIDING
}
