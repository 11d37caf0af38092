/*
 * A bottom footer shown during navigation: it shows the destination name and one action button
 * whose tap is passed to a listener, and it behaves as a bottom sheet through BottomSheetView. The
 * init block makes the footer swallow taps, inflates its layout, wires the button and then
 * registers the sheet. setModel puts the button in its red cancel state and onDestinationReached
 * switches it to a green done state. Most sheet methods just forward to the interface's default
 * implementations.
 */
package com.brabevel.core.map.views.pathfinding

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.annotation.AttrRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.brabevel.NavigationFooterBinding
import com.brabevel.core.R
import com.brabevel.core.map.models.BottomSheet
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.util.BottomSheetView

internal class NavigationFooterView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr), BottomSheetView {

    /**
     * Assigned in init before any use, so the !! in requiredBinding cannot fail once construction
     * finishes.
     */
    private var binding: NavigationFooterBinding? = null

    private val requiredBinding: NavigationFooterBinding
        get() = binding!!

    /**
     * Null until set; with no listener, a button tap does nothing.
     */
    var listener: NavigationFooterListener? = null
    var navigationFooterModel: NavigationFooterModel? = null

    /**
     * lateinit, so isExpanded and toggleExpand throw if called before this is assigned.
     */
    override lateinit var bottomSheet: BottomSheet

    init {
        setOnClickListener(::ignoreClick)

        binding = NavigationFooterBinding.inflate(LayoutInflater.from(context), this, true)
        requiredBinding.cancelButton.setOnClickListener(
            ::onCancelClicked
        )
        // Must run after inflation, and waits until the footer is laid out in its
        // CoordinatorLayout. The footer is both the sheet and the view its peek is constrained to.
        initBottomSheet(this, true, peekConstraintView = this)
    }

    private fun onCancelClicked(view: View) {
        listener?.onNavigationCanceledClicked()
    }

    private fun ignoreClick(view: View) {
        //Consumes click events so that they don't reach the views below.
    }

    fun setNavigationFooterListener(navigationFooterListener: NavigationFooterListener) {
        listener = navigationFooterListener
    }

    /**
     * Resets the button to red and cancel first, so reusing the footer after a finished route
     * clears the done state; a null poi leaves the name text empty.
     */
    fun setModel(model: NavigationFooterModel) {
        requiredBinding.cancelButton.setBackgroundResource(R.drawable.bg_rounded_red)
        requiredBinding.cancelButton.setText(R.string.action_cancel)
        navigationFooterModel = model
        requiredBinding.poiNameText.text = model.poi?.name
    }

    /**
     * Changes only the button's look and label; the listener stays the same, so a tap still
     * reports onNavigationCanceledClicked.
     */
    fun onDestinationReached() {
        requiredBinding.cancelButton.setText(R.string.Done)
        requiredBinding.cancelButton.setBackgroundResource(R.drawable.bg_rounded_green)
    }

    override fun applyBottomSheetBehavior(
        view: View,
        hideable: Boolean,
        peekHeight: Int,
        peekConstraintView: View?
    ) {
        super<BottomSheetView>.applyBottomSheetBehavior(view, hideable, peekHeight, peekConstraintView)
    }

    override fun initBottomSheet(view: View, hideable: Boolean, peekHeight: Int, peekConstraintView: View?) {
        super<BottomSheetView>.initBottomSheet(view, hideable, peekHeight, peekConstraintView)
    }

    override fun onBottomSheetSlide(bottomSheetView: View, slideOffset: Float) {}
    override fun onBottomSheetStateChanged(expanded: Boolean) {}

    override fun expand() {
        super<BottomSheetView>.expand()
    }

    /**
     * Decides from isExpanded, which reads bottomSheet directly, rather than from the interface's
     * own state checks.
     */
    override fun toggleExpand() {
        if (isExpanded()) {
            collapse()
        } else {
            expand()
        }
    }

    override fun collapse() {
        super<BottomSheetView>.collapse()
    }

    override fun isExpanded() = bottomSheet.isExpanded()

    override fun isExpandedOrPeeking(): Boolean {
        return super<BottomSheetView>.isExpandedOrPeeking()
    }

    override fun isExpanding(): Boolean {
        return super<BottomSheetView>.isExpanding()
    }

    override fun isCollapsing(): Boolean {
        return super<BottomSheetView>.isCollapsing()
    }

    interface NavigationFooterListener {
        fun onNavigationCanceledClicked()
    }

    internal data class NavigationFooterModel(val poi: Poi?)
}
