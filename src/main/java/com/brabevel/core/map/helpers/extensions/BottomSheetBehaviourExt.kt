/*
 * Hides a bottom sheet and runs an optional action once the sheet has slid down to a given offset.
 * The extension first makes the sheet hideable and returns early if it is already hidden.
 * Otherwise it installs a one-shot callback before requesting STATE_HIDDEN, so the callback
 * receives the slide events of that transition. The callback removes itself either at the offset
 * threshold or when the hidden state is reached.
 */
package com.brabevel.core.map.helpers.extensions

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.brabevel.core.nativecore.wrappers.Plog

internal fun <T : View> BottomSheetBehavior<T>.hide(
    hideSlidePercentage: Float,
    onPercentageReachedFunction: (() -> Unit)? = null
) {
    // The behavior only accepts STATE_HIDDEN while hideable, so the flag must be set before the
    // state change.
    if (!isHideable) {
        Plog.v("Making bottom sheet hideable before proceeding with hiding")
        isHideable = true
    }

    // Already hidden means no slide events will come, so the action runs at once instead of
    // waiting on a callback.
    if (state == BottomSheetBehavior.STATE_HIDDEN) {
        Plog.v("BottomSheet is already hidden. Invoking hidden function")
        onPercentageReachedFunction?.invoke()

        return
    }

    // Registering replaces any callback set on this behavior earlier, and it must happen before
    // the state change so the first slide events are seen.
    setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // slideOffset goes from 0 when collapsed down to -1 when hidden, so a threshold of
            // -0.5 fires halfway to hidden. Clearing the callback afterwards stops the action from
            // running again on later slide events.
            if (slideOffset <= hideSlidePercentage) {
                Plog.v("BottomSheet slide offset reached the requested percentage. Invoke given function")
                onPercentageReachedFunction?.invoke()
                setBottomSheetCallback(null)
            }
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                Plog.v("BottomSheet is hidden. Removing the callback")
                setBottomSheetCallback(null)
            }
        }
    })

    state = BottomSheetBehavior.STATE_HIDDEN
}
