package com.brabevel.core.map.views.helper_views

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.brabevel.core.R
import com.brabevel.core.map.views.helper_views.ExpandableLayout.State.EXPANDABLE_COLLAPSED
import com.brabevel.core.map.views.helper_views.ExpandableLayout.State.EXPANDABLE_COLLAPSING
import com.brabevel.core.map.views.helper_views.ExpandableLayout.State.EXPANDABLE_EXPANDED
import com.brabevel.core.map.views.helper_views.ExpandableLayout.State.EXPANDABLE_EXPANDING
import kotlin.math.roundToInt

/**
 * Frame layout that scales its measured size along one axis by expansion, from 0 (collapsed) to 1
 * (fully expanded).
 */
class ExpandableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    companion object {
        private const val STATE = "savedState"
        private const val EXPANSION = "expansion"
    }

    private var duration = 300
    private var interpolator: TimeInterpolator = FastOutSlowInInterpolator()
    private var state: State? = null
    private var expansion = 0f
    private var orientation = 0
    private var animator: ValueAnimator? = null

    init {
        if (attrs != null) {
            val typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout)
            duration = typedArray.getInt(R.styleable.ExpandableLayout_duration, 300)
            orientation = typedArray.getInt(R.styleable.ExpandableLayout_android_orientation, LinearLayout.VERTICAL)
            expansion = if (typedArray.getBoolean(R.styleable.ExpandableLayout_expanded, false)) 1f else 0f
            // Without attributes, state stays null and expansion 0, which isExpanded reads as not
            // expanded.
            state = if (expansion == 0f) EXPANDABLE_COLLAPSED else EXPANDABLE_EXPANDED
            typedArray.recycle()
        }
    }

    /**
     * Exact 0 or 1 gives a stable state; anything between takes its state from the direction of
     * change. An unchanged value returns early to skip a layout pass.
     */
    private fun applyExpansion(expansion: Float) {
        if (this.expansion == expansion) {
            return
        }
        val delta: Float = expansion - this.expansion
        state = when {
            expansion == 0f -> EXPANDABLE_COLLAPSED
            expansion == 1f -> EXPANDABLE_EXPANDED
            delta < 0f -> EXPANDABLE_COLLAPSING
            delta > 0f -> EXPANDABLE_EXPANDING
            else -> state
        }
        // Only a fully collapsed layout is GONE, so it takes no space in its parent.
        visibility = if (state == EXPANDABLE_COLLAPSED) View.GONE else View.VISIBLE
        this.expansion = expansion
        // trigger measure and layout
        requestLayout()
    }

    private fun animateExpansion(newExpansion: Float) {
        // Cancelling first stops two animators writing expansion at once. The new one starts from
        // the current value, so reversing at 0.4 animates 0.4 to 0.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(expansion, newExpansion)
            .apply {
                interpolator = this@ExpandableLayout.interpolator
                duration = this@ExpandableLayout.duration.toLong()
                addUpdateListener { animation ->
                    applyExpansion(animation.animatedValue as Float)
                }
                // The listener sets the final state and snaps to the target only if the animation
                // was not cancelled.
                addListener(
                    ExpansionListener(
                        newExpansion,

                    ))
                start()
            }
    }

    /**
     * Only 0 or 1 is saved, so a layout caught mid-animation restores at its target, for example
     * expanding at 0.3 saves 1.
     */
    override fun onSaveInstanceState(): Parcelable? {
        return Bundle().apply {
            putParcelable(
                STATE,
                super.onSaveInstanceState()
            )
            putFloat(
                EXPANSION,
                if (isExpanded) 1f else 0f
            )
        }
    }

    override fun onRestoreInstanceState(parcelable: Parcelable) {
        if (parcelable is Bundle) {
            parcelable.apply {
                expansion = parcelable.getFloat(EXPANSION)
                state = if (expansion == 1f) EXPANDABLE_EXPANDED else EXPANDABLE_COLLAPSED
                super.onRestoreInstanceState(getParcelable(STATE))
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // first, measure like a normal frame layout
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // read the measured values
        val width = measuredWidth
        val height = measuredHeight
        // get the relevant value (depending on the orientation)
        val relevantSize: Int = if (orientation == LinearLayout.VERTICAL) height else width
        // check if we need to hide the content completely (if space is zero)
        visibility = when {
            // GONE needs both zero expansion and zero content size on the axis.
            expansion == 0f && relevantSize == 0 -> View.GONE
            else -> View.VISIBLE
        }
        // apply the expansion on the relevant axis
        val expansionDelta: Int = relevantSize - (relevantSize * expansion).roundToInt()
        if (orientation == LinearLayout.VERTICAL) {
            setMeasuredDimension(width, height - expansionDelta)
        } else {
            setMeasuredDimension(width - expansionDelta, height)
        }
    }

    /**
     * After the cancel, the listener skips its final snap, so expansion stays at the value it had
     * reached.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // cancel running animations
        animator?.cancel()
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Set the expanded or collapsed state depending on the current state.
     * @param shouldAnimate whether to animate the expanding or collapsing action
     */
    fun toggle(shouldAnimate: Boolean = true) {
        // isExpanded is also true while expanding, so toggling mid-expansion collapses.
        if (isExpanded) {
            collapse(shouldAnimate)
        } else {
            expand(shouldAnimate)
        }
    }

    /**
     * Expand the content of this layout. Same as [setExpanded] with `expand` set to true.
     * @param animate whether to animate the expanding action
     */
    fun expand(animate: Boolean = true) = setExpanded(true, animate)

    /**
     * Unexpand the content of this layout. Same as [setExpanded] with `expand` set to false.
     * @param shouldAnimate whether to animate the collapsing action
     */
    fun collapse(shouldAnimate: Boolean = true) = setExpanded(false, shouldAnimate)

    /**
     * Returns whether the layout is currently expanded.
     * This also returns `true` while expanding.
     */
    val isExpanded: Boolean
        get() = state == EXPANDABLE_EXPANDING || state == EXPANDABLE_EXPANDED

    /**
     * Sets the expanded state.
     * @param expand whether the layout should expand or not.
     * @param animate whether the state chage should be animated or applied instantly.
     */
    fun setExpanded(expand: Boolean, animate: Boolean) {
        // avoid unnecessary operations
        if (expand == isExpanded) {
            // expand() during an expansion does nothing; collapse() during one reverses it.
            return
        }
        when (animate) {
            true -> animateExpansion(if (expand) 1f else 0f)
            false -> applyExpansion(if (expand) 1f else 0f)
        }
    }

    /**
     * Accepts an interpolator for the expand / collapse animation; it is not applied.
     * @param interpolator the new interpolator
     */
    fun setInterpolator(interpolator: Interpolator) {
    }

    /**
     * Set the orientation of this layout.
     * @param orientation the new orientation. Must be either [LinearLayout.HORIZONTAL] or [LinearLayout.VERTICAL]
     */
    fun setOrientation(orientation: Int) {
        // Only 0 and 1 are accepted, matching LinearLayout.HORIZONTAL and VERTICAL.
        require(!(orientation < 0 || orientation > 1)) { "Orientation must be either 0 (horizontal) or 1 (vertical)" }
        this.orientation = orientation
    }

    /**
     * Enum representing the state of the layout.
     * Collapsed / Expanded are the stable states when the layout is fully collapsed or expanded.
     * Collapsing / Expanding are the transient states that are active while the layout animates, but the animation has not yet finished.
     */
    enum class State {
        EXPANDABLE_COLLAPSED, EXPANDABLE_COLLAPSING, EXPANDABLE_EXPANDING, EXPANDABLE_EXPANDED
    }

    /**
     * One listener per animation. The cancelled flag matters because ValueAnimator.cancel is
     * followed by onAnimationEnd.
     */
    private inner class ExpansionListener(
        private val newExpansion: Float,
    ) : Animator.AnimatorListener {
        private var cancelled = false
        override fun onAnimationStart(animation: Animator) {
            state =
                if (newExpansion == 0f) EXPANDABLE_COLLAPSING else EXPANDABLE_EXPANDING
        }

        override fun onAnimationEnd(animation: Animator) {
            if (!cancelled) {
                // The state is set explicitly because applyExpansion returns early when the last
                // animated value already equals the target.
                state = if (newExpansion == 0f)  EXPANDABLE_COLLAPSED else EXPANDABLE_EXPANDED
                applyExpansion(newExpansion)
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }

        override fun onAnimationRepeat(animation: Animator) {}

    }
}
