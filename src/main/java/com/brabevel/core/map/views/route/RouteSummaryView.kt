/*
 * Shows a route's destination, formatted duration and step list in a hideable bottom sheet, with
 * buttons that report navigate and dismiss taps. Callers fill it through setModel and control the
 * navigate button through updatePathFindingStatus and setBottomButtonEnabled. Taps go from the
 * click listeners through the companion handlers to the weakly held advertiser. The binding is
 * created at construction and dropped on detach, so methods that use it only work while it is set.
 */
package com.brabevel.core.map.views.route

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.brabevel.NamedTimeUnit
import com.brabevel.RouteSummaryBinding
import com.brabevel.advertise
import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.BottomSheet
import com.brabevel.core.map.models.RouteSummaryViewAction
import com.brabevel.core.map.models.events_listeners.RouteSummaryEventsListener
import com.brabevel.core.map.viewmodels.route.RouteSummaryViewModel
import com.brabevel.core.util.BottomSheetView
import com.brabevel.core.util.PTRAdvertiserImpl
import java.lang.ref.WeakReference

class RouteSummaryView @JvmOverloads constructor(context: Context,
                                                 attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), BottomSheetView {

    /**
     * Must be assigned before toggleExpand or isExpanded runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var bottomSheet: BottomSheet

    lateinit var routeSummaryModel: RouteSummaryViewModel
    /**
     * Held weakly so this view does not keep the advertiser alive; when it is null or cleared,
     * taps on the buttons are silently dropped.
     */
    var advertiser: WeakReference<PTRAdvertiserImpl<PTRListener>>? = null
    private var binding: RouteSummaryBinding? = null
    /**
     * Non-null accessor used during construction; after onDetachedFromWindow it throws
     * NullPointerException.
     */
    private val requiredBinding: RouteSummaryBinding
        get() = binding!!

    init {
        binding = RouteSummaryBinding.inflate(LayoutInflater.from(context), this, true)

        requiredBinding.run {
            routeDetailsRecyclerView.adapter = RouteStepListAdapter()
            startNavigationButton.setOnClickListener { onNavigateClick(this@RouteSummaryView, it) }
            closeRouteSummaryImageView.setOnClickListener { onDismissClick(this@RouteSummaryView, it) }
            // Resolves to the view's own setOnClickListener, not the binding's; a no-op listener
            // makes the sheet consume taps so they don't fall through to views behind it.
            setOnClickListener(::ignoreClick)

            initBottomSheet(this@RouteSummaryView, hideable = true,
                    peekConstraintView = routeSummaryHeader)
        }
    }

    fun updatePathFindingStatus(isPathFindingEnabled: Boolean) {
        if (isPathFindingEnabled) {
            binding!!.startNavigationButton.visibility = View.VISIBLE
        } else {
            binding!!.startNavigationButton.visibility = View.GONE
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // From here on, updatePathFindingStatus, setModel and setBottomButtonEnabled throw on
        // binding!!.
        binding = null
    }

    fun setModel(model: RouteSummaryViewModel) {
        routeSummaryModel = model
        // The adapter cast below holds because init installs a RouteStepListAdapter; swapping in
        // another adapter type would make it throw ClassCastException.
        binding!!.run {
            routeDestinationNameTextView.text = model.destinationName
            routeSummaryDurationTv.text = NamedTimeUnit.format(model.durationInSeconds, true)
            (routeDetailsRecyclerView.adapter as RouteStepListAdapter).setItems(model.steps)
        }
    }

    fun setBottomButtonEnabled(isEnabled: Boolean) {
        binding!!.startNavigationButton.also { button ->
            button.isEnabled = isEnabled
            // A disabled button stays visible but is drawn at 60% opacity.
            button.alpha = if (isEnabled) 1f else 0.6f
        }
    }

    // region BottomSheet

    override fun onBottomSheetStateChanged(expanded: Boolean) {
        // Do nothing by default
    }

    override fun onBottomSheetSlide(bottomSheetView: View, slideOffset: Float) {
        // Do nothing by default
    }

    /**
     * Chooses by the sheet's current state: an expanded sheet collapses, any other state expands.
     */
    override fun toggleExpand() {
        if (isExpanded()) {
            collapse()
        } else {
            expand()
        }
    }

    override fun isExpanded(): Boolean = bottomSheet.isExpanded()

    //endregion

    companion object {
        private fun onNavigateClick(routeSummaryView: RouteSummaryView, view: View) {
            // The as? cast skips listeners that are not RouteSummaryEventsListener, so other
            // listener types receive nothing.
            routeSummaryView.advertiser?.get()?.advertise {
                (it as? RouteSummaryEventsListener)?.onRouteSummaryViewAction(
                        RouteSummaryViewAction.NAVIGATE, routeSummaryView)
            }
        }

        private fun onDismissClick(routeSummaryView: RouteSummaryView, view: View) {
            routeSummaryView.advertiser?.get()?.advertise {
                (it as? RouteSummaryEventsListener)?.onRouteSummaryViewAction(
                        RouteSummaryViewAction.DISMISS, routeSummaryView)
            }
        }

        private fun ignoreClick(view: View) {}
    }
}
