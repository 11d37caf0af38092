/*
 * Gives an implementing class Material bottom sheet handling through default methods that delegate
 * to private extensions in the companion. initBottomSheet comes first. It installs a fresh
 * BottomSheetBehavior on a CoordinatorLayout child, either at once or after a layout pass if the
 * view is not attached. It stores the behaviour, the optional peek-constraint view and the
 * hideable flag in bottomSheet, which expand, collapse and the state queries all read. With a
 * constraint view, sheets open and close by animating the peek height. Without one, they set the
 * behaviour state directly.
 */
package com.brabevel.core.util

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_SETTLING
import com.brabevel.core.map.models.BottomSheet

interface BottomSheetView {

    var bottomSheet: BottomSheet

    /**
     * Installs the behaviour immediately with no attachment check; initBottomSheet is the variant
     * that waits for attachment.
     */
    fun applyBottomSheetBehavior(view: View, hideable: Boolean, peekHeight: Int, peekConstraintView: View?) =
        setUpBottomSheet(view, hideable, peekHeight, peekConstraintView)

    /**
     * The defaults give a hideable sheet with zero peek height and no constraint view, so expand
     * and collapse then set the state directly.
     */
    fun initBottomSheet(view: View, hideable: Boolean = true, peekHeight: Int = 0, peekConstraintView: View? = null) {
        applyBottomSheetWhenAttached(view, hideable, peekHeight, peekConstraintView)
    }

    fun animatePeekHeight(to: Int) = animatePeekHeightWithAnimator(to)

    fun onBottomSheetStateChanged(expanded: Boolean)

    fun onBottomSheetSlide(bottomSheetView: View, slideOffset: Float)

    fun expand() = expandSheet()

    fun toggleExpand() = toggleSheetExpansion()

    fun collapse() = collapseSheet()

    fun isExpanded(): Boolean = bottomSheet.isExpanded()

    fun isExpandedOrPeeking(): Boolean = isSheetExpandedOrPeeking()

    fun isExpanding(): Boolean = isSheetExpanding()

    fun isCollapsing(): Boolean = isSheetCollapsing()

    companion object {

        private fun BottomSheetView.animatePeekHeightWithAnimator(to: Int) = with(
            ValueAnimator.ofInt(bottomSheet.behavior.peekHeight, to)) {
            addUpdateListener { onPeekHeightAnimated(it) }
            duration = 450L
            interpolator = DecelerateInterpolator(2.0f)
            start()
        }

        private fun BottomSheetView.onPeekHeightAnimated(animator: ValueAnimator) {
            bottomSheet.behavior.peekHeight = animator.animatedValue as Int
        }

        private fun applyBottomSheetBehaviorNow(
            bottomSheetView: BottomSheetView,
            view: View,
            hideable: Boolean,
            peekHeight: Int,
            peekConstraintView: View?) = bottomSheetView.applyBottomSheetBehavior(view, hideable, peekHeight, peekConstraintView)

        private fun BottomSheetView.applyBottomSheetWhenAttached(
            view: View,
            hideable: Boolean,
            peekHeight: Int,
            peekConstraintView: View?
        ) = if (view.isAttachedToWindow) {
            applyBottomSheetBehavior(view, hideable, peekHeight, peekConstraintView)
        } else {
            // The view is not yet in a window, so setup waits for a global layout pass;
            // ViewLayoutListener gets both the view and this runnable.
            val runnable = Runnable {
                applyBottomSheetBehaviorNow(
                    this,
                    view,
                    hideable,
                    peekHeight,
                    peekConstraintView
                )
            }
            // If viewTreeObserver is null, nothing is registered and bottomSheet stays unset.
            view.viewTreeObserver?.addOnGlobalLayoutListener(ViewLayoutListener(view, runnable))
        }

        fun BottomSheetView.setUpBottomSheet(
            view: View,
            hideable: Boolean,
            peekHeight: Int,
            peekConstraintView: View?
        ) {
            // The view must have CoordinatorLayout.LayoutParams; otherwise behavior is null and
            // the !! below throws.
            val behavior = if (view.layoutParams is CoordinatorLayout.LayoutParams) {
                (view.layoutParams as CoordinatorLayout.LayoutParams).behavior = BottomSheetBehavior<View>()
                // Each call replaces any earlier behaviour with a new one; from() then returns
                // that same instance from the layout params.
                view.requestLayout()
                BottomSheetBehavior.from(view).apply { this.isHideable = hideable }
            } else null
            bottomSheet = BottomSheet(
                behavior = behavior!!,
                view = peekConstraintView,
                hideable = hideable
            )
            // The callback and peek height are set only after bottomSheet holds the new behaviour.
            behavior.setBottomSheetCallback(BottomSheetCallbackAdapter(this))
            behavior.peekHeight = peekHeight
        }

        private fun BottomSheetView.expandSheet() {
            // With a constraint view the sheet opens by growing its peek to that view's current
            // height, with hiding disabled. For example, a 320 px view animates the peek to 320.
            if (null != bottomSheet.view) {
                bottomSheet.behavior.isHideable = false
                animatePeekHeight(bottomSheet.view!!.height)
            } else {
                bottomSheet.behavior.state = STATE_EXPANDED
            }
        }

        // With a constraint view the peek shrinks to 0, so the sheet slides away (hideable again if
        // it was built so). Without one it falls back to its peek height.
        private fun BottomSheetView.collapseSheet() {
            if (null != bottomSheet.view) {
                if (bottomSheet.hideable) {
                    bottomSheet.behavior.isHideable = true
                }
                animatePeekHeight(0)
            }
            // Set in both modes, so with a constraint view the sheet rests at its peek while that
            // peek animates down to 0.
            bottomSheet.behavior.state = STATE_COLLAPSED
        }

        private fun BottomSheetView.toggleSheetExpansion() {
            // From expanded, a constraint-view sheet drops its peek to 0 at once, without
            // animating, before collapsing.
            if (bottomSheet.behavior.state == STATE_EXPANDED) {
                bottomSheet.view?.let {
                    if (bottomSheet.hideable) {
                        bottomSheet.behavior.isHideable = true
                    }
                    bottomSheet.behavior.peekHeight = 0
                }
                bottomSheet.behavior.state = STATE_COLLAPSED
            } else {
                // From any other state only a hideable sheet changes, animating its peek to 0. A
                // non-hideable sheet is left as is, so toggling never expands.
                if (bottomSheet.hideable) {
                    bottomSheet.behavior.isHideable = true
                    animatePeekHeight(0)
                }
            }
        }

        /**
         * Returns whether the bottom sheet is in its expanded state
         * or has a peek height above zero.
         */
        private fun BottomSheetView.isSheetExpandedOrPeeking() =
            bottomSheet.isExpanded()
                    || bottomSheet.behavior.peekHeight > 0

        /**
         * Returns whether the bottom sheet is settling while not expanded.
         */
        private fun BottomSheetView.isSheetExpanding() =
            !isExpanded() && bottomSheet.behavior.state == STATE_SETTLING

        /**
         * Returns whether the bottom sheet is settling while expanded.
         */
        private fun BottomSheetView.isSheetCollapsing() =
            isExpanded() && bottomSheet.behavior.state == STATE_SETTLING
    }
}
