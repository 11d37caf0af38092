/*
 * Relays bottom sheet slide and expansion callbacks to a BottomSheetView.
 */
package com.brabevel.core.util

import android.view.View
import com.brabevel.BottomSheetStateListener

class BottomSheetCallbackAdapter(private val bottomSheetView: BottomSheetView) : BottomSheetStateListener() {

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        bottomSheetView.onBottomSheetSlide(bottomSheet, slideOffset)
    }

    override fun onExpansionChanged(expanded: Boolean) {
        // Sets the sheet's expanded flag first, so it already matches when the view's state
        // handler is called.
        bottomSheetView.bottomSheet.setExpanded(expanded)
        bottomSheetView.onBottomSheetStateChanged(expanded)
    }
}
