/*
 * Groups a bottom sheet's behavior, target view and hideable setting with a mutable expanded flag.
 * The flag starts false and changes only through setExpanded, which callers use to mirror the
 * sheet's state.
 */
package com.brabevel.core.map.models

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * A view's bottom-sheet set-up: its behavior, the view whose height it expands to (if any), and
 * whether it may hide. The expanded flag follows the sheet's state changes.
 */
class BottomSheet(
    val behavior: BottomSheetBehavior<View>,
    val view: View?,
    val hideable: Boolean
) {
    private var expanded: Boolean = false

    fun isExpanded(): Boolean = expanded

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }
}
