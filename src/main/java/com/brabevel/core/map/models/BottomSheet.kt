package com.brabevel.core.map.models

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * The bottom-sheet state of a [com.brabevel.core.util.BottomSheetView]: its behavior, the view whose
 * height the sheet peeks to when expanded (null: it expands fully), whether it may be hidden, and
 * whether it was last reported expanded.
 */
class BottomSheet(
    val behavior: BottomSheetBehavior<View>,
    val view: View?,
    val hideable: Boolean
) {
    private var expanded = false

    fun isExpanded(): Boolean = expanded

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }
}
