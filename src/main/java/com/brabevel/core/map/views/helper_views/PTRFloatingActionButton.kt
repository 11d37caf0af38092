package com.brabevel.core.map.views.helper_views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.UiThread
import androidx.appcompat.widget.AppCompatImageButton
import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.map.models.MapComponentViewInterface
import com.brabevel.core.map.models.PointrViewAnimationState
import com.brabevel.core.util.PTRAdvertiserImpl

/**
 * A Pointr dedicated FloatingActionButton.
 * It keeps track of a show/hide animation state.
 * Enabling/disabling the component shows or hides it as well.
 */
@UiThread
open class PTRFloatingActionButton<T> @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defAttrStyle: Int = 0,
    ) : AppCompatImageButton(context, attributeSet, defAttrStyle),
        MapComponentViewInterface, Advertiser<T> {
    /**
     * This flag is separate from View.isEnabled and changes only through setComponentEnabled.
     */
    private var enabled = true
    private var animationState = PointrViewAnimationState.UNDEFINED

    /**
     * Hides the view if it is visible or showing, otherwise shows it when enabled and hidden.
     * */
    override fun toggleVisibility() {
        // SHOWING counts as visible, so toggling during a show hides the button.
        if (visibility == View.VISIBLE || animationState == PointrViewAnimationState.ANIM_STATE_SHOWING) {
            hide()
        } else if (enabled && (visibility == View.INVISIBLE || visibility == View.GONE)) {
            show()
        }
    }

    override fun setComponentEnabled(isEnabled: Boolean) {
        // It acts only on a real change, so repeated calls do not restart show or hide.
        if (this.enabled != isEnabled) {
            this.enabled = isEnabled
            if (isEnabled) {
                show()
            } else {
                hide()
            }
        }
    }

    /**
     * Marks the view as showing, if it is enabled.
     * */
    fun show() {
        // While disabled, show is a no-op.
        if (enabled) {
            animationState = PointrViewAnimationState.ANIM_STATE_SHOWING
        }
    }

    fun hide() {
        // Hiding ignores the enabled flag.
        animationState = PointrViewAnimationState.ANIM_STATE_HIDING
    }

    private val advertiser = PTRAdvertiserImpl<T>()
    override fun addListener(listener: T) = advertiser.addListener(listener)
    override fun removeListener(listener: T) = advertiser.removeListener(listener)
    /**
     * Passes op to the shared advertise helper with this button's listener set.
     */
    protected fun advertise(op: T.() -> Unit) {
        advertiser.advertise { op(it) }
    }
}
