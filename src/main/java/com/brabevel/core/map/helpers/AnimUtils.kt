/*
 * Holds small view-animation helpers. HeightAnimation resizes a view by writing its layout height
 * on every frame, over 300 ms with deceleration. The companion functions set up a view's property
 * animator for alpha and x, with an optional visibility change at the end. They also start 400 ms
 * int and ARGB value animators that report to a caller's listener. The property animator is
 * returned configured and starts on its own.
 */
package com.brabevel.core.map.helpers

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.Transformation

internal class AnimUtils {

    class HeightAnimation : Animation {

        /**
         * Starts from the layout-param height; when that is zero or negative (MATCH_PARENT is -1,
         * WRAP_CONTENT is -2), it falls back to the measured height.
         */
        constructor(view: View, finalHeight: Int) : super() {
            this.view = view
            this.finalHeight = finalHeight

            initialHeight = view.layoutParams.height
            if (initialHeight <= 0)
                initialHeight = view.height

            init()
        }

        constructor(view: View, initialHeight: Int, finalHeight: Int) : super() {
            this.view = view
            this.initialHeight = initialHeight
            this.finalHeight = finalHeight

            init()
        }

        var view: View
        /**
         * This is the view's own LayoutParams object, so changing its height here resizes the
         * view.
         */
        var params: ViewGroup.LayoutParams? = null
        var cancelled = false
        var initialHeight = 0
        var finalHeight = 0

        /**
         * Needs view to be assigned first, so both constructors call it last.
         */
        fun init() {
            params = view.layoutParams

            duration = ANIM_TIME
            interpolator = DecelerateInterpolator(1.4f)
        }

        override fun cancel() {
            super.cancel()
            cancelled = true
        }

        /**
         * Example: initial 100, final 300 at interpolatedTime 0.5 gives 100 + 200*0.5 = 200; toInt
         * truncates. The params!! access holds because init runs in both constructors.
         */
        protected override fun applyTransformation(
            interpolatedTime: Float,
            t: Transformation?
        ) {
            params!!.height =
                initialHeight + ((finalHeight - initialHeight) * interpolatedTime).toInt()

            // Without a layout request the changed height would not be applied.
            view.requestLayout()
        }

        companion object {
            const val ANIM_TIME = 300L
        }
    }

    companion object {

        fun alphaAnimator(
            view: View,
            alpha: Float? = null,
            x: Float? = null,
            visibilityAfter: Int? = null
        ): ViewPropertyAnimator {
            // Stops any running property animation so the new one starts from the current values.
            view.animate().cancel()

            val animator: ViewPropertyAnimator = view.animate()
            if (alpha != null) {
                animator.alpha(alpha)
            }
            if (x != null) {
                animator.x(x)
            }
            if (visibilityAfter != null) {
                // Visibility is applied only when the animation ends, e.g. GONE after fading out.
                animator.setListener(object : AnimatorListenerAdapter() {

                    override fun onAnimationEnd(animation: Animator?) {
                        view.visibility = visibilityAfter
                    }
                })
            } else {
                // The view's animator is reused, so a listener set by an earlier call is dropped.
                animator.setListener(null)
            }

            animator
                .setDuration(400)
                .setInterpolator(DecelerateInterpolator(2.0f))

            return animator
        }

        /**
         * Starts right away; the listener reads animatedValue as an Int. The animator is returned
         * so the caller can cancel it.
         */
        fun startIntAnimator(
            from: Int,
            to: Int,
            listener: ValueAnimator.AnimatorUpdateListener
        ): ValueAnimator? {
            val animation: ValueAnimator = ValueAnimator.ofInt(from, to)
            animation.setDuration(400)
                .setInterpolator(DecelerateInterpolator(2.0f))
            animation.addUpdateListener(listener)
            animation.start()
            return animation
        }

        fun startColorAnimator(
            startColor: Int,
            endColor: Int,
            listener: ValueAnimator.AnimatorUpdateListener?
        ): ValueAnimator? {
            // ofArgb blends each color channel separately instead of the packed integer.
            val animation: ValueAnimator = ValueAnimator.ofArgb(startColor, endColor)
            animation.setDuration(400)
                .setInterpolator(DecelerateInterpolator(2.0f))
            animation.addUpdateListener(listener)
            animation.start()
            return animation
        }
    }
}
