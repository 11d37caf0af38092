/*
 * Turns bottom sheet state changes into one expanded or not expanded callback, which fires only
 * when that value flips; slide events are ignored.
 */
package com.brabevel

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetBehavior

abstract class BottomSheetStateListener : BottomSheetBehavior.BottomSheetCallback() {
    /**
     * Starts false, so a first collapse or hide reports nothing; dragging, settling and any other
     * state leave it unchanged.
     */
    private var expanded: Boolean = false

    abstract fun onExpansionChanged(isExpanded: Boolean)

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        when (newState) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                if (!expanded) {
                    expanded = true
                    onExpansionChanged(true)
                }
            }
            BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_HIDDEN -> {
                if (expanded) {
                    expanded = false
                    onExpansionChanged(false)
                }
            }
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
}
