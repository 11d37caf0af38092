/*
 * Abstract frame layout that inflates its layout into itself at construction and passes listener
 * registration on to an internal advertiser. Subclasses call advertise to run an operation against
 * the registered listeners. interactionHandler is set separately later, and
 * interactionHandlerIsInitialized lets callers check it before use.
 */
package com.brabevel.core.map.views.helper_views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.util.PTRAdvertiserImpl
import com.brabevel.advertise
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

abstract class PTRFrameLayout<T: Any> @JvmOverloads constructor(
        context: Context,
        @LayoutRes layoutResId: Int,
        attributeSet: AttributeSet? = null,
        defAttrStyle: Int = 0
) : FrameLayout(context, attributeSet, defAttrStyle), Advertiser<T> {
    init {
        // Passing true attaches the inflated root as a child of this layout, so the return value
        // is not needed.
        LayoutInflater.from(context).inflate(layoutResId, this, true)
    }

    @Suppress("PropertyName")
    lateinit var interactionHandler : T

    @JvmField
    protected val advertiser = PTRAdvertiserImpl<T>()

    fun interactionHandlerIsInitialized() = ::interactionHandler.isInitialized

    override fun addListener(listener: T) {
        advertiser.addListener(listener)
    }

    override fun removeListener(listener: T) {
        advertiser.removeListener(listener)
    }

    fun advertise(op: (T) -> Unit) {
        advertiser.advertise(op)
    }
}
