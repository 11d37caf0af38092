/*
 * A vertical LinearLayout that inflates its own binding and shows the route's next step and
 * progress. setModel keeps the largest travel time seen as the progress baseline and places the
 * marker from the remaining time. dismissInstant clears that baseline and the model, so the next
 * route starts again from zero progress. A step change can cross-fade through a second step view,
 * animHelper, which stays invisible otherwise.
 */
package com.brabevel.core.map.views.route

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.AttrRes
import com.brabevel.AnimHelperBinding
import com.brabevel.RouteHeaderBinding
import com.brabevel.core.R
import com.brabevel.core.map.viewmodels.route.RouteItemViewModel
import com.brabevel.core.poi.models.Poi

/**
 * The header shown over the map while navigating: the next step of the route (direction icon and
 * message) and a progress line whose marker moves from start to destination as the remaining
 * travel time shrinks.
 */
internal class RouteHeaderView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttr) {

    /**
     * The route's remaining steps, first the next one, and its remaining travel time in seconds.
     */
    data class RouteHeaderModel(val items: List<RouteItemViewModel>, val travelTime: Float)

    /**
     * The two-argument form adds the inflated content to this view.
     */
    private val binding = RouteHeaderBinding.inflate(LayoutInflater.from(context), this)

    /**
     * The last model given, used by the next setModel to detect a change of step.
     */
    private var model: RouteHeaderModel? = null

    /**
     * The travel time of the route's first model, the 0 % of the progress line.
     */
    private var initialTravelTime = 0f

    init {
        orientation = VERTICAL
    }

    /**
     * Slides the header in from the top.
     */
    fun show() {
        // Stops any running slide, so this one starts from a known offset.
        animate().cancel()
        visibility = VISIBLE
        // Starts one full height above its place and slides to 0. Before the first layout the
        // height is 0, so there is no visible slide.
        translationY = -height.toFloat()
        // setListener(null) drops any listener left on the shared animator.
        animate().translationY(0f).setDuration(ANIMATION_DURATION).setListener(null).start()
    }

    /**
     * Slides the header out to the top, then hides it and forgets the route.
     */
    fun dismiss() {
        animate().cancel()
        // The end action runs only if the slide completes. dismissInstant then hides the view and
        // puts its translation back to 0.
        animate().translationY(-height.toFloat()).setDuration(ANIMATION_DURATION)
            .withEndAction { dismissInstant() }
            .start()
    }

    /**
     * Hides the header at once and forgets the route.
     */
    fun dismissInstant() {
        animate().cancel()
        visibility = GONE
        translationY = 0f
        model = null
        initialTravelTime = 0f
        // Hides the cross-fade helper in case a fade was cut short.
        binding.animHelper.root.visibility = INVISIBLE
    }

    /**
     * Shows the arrival at the destination and a full progress line.
     */
    fun onDestinationReached(poi: Poi?) {
        showStep(
            binding.mainView,
            R.drawable.ic_destination_flag_white,
            context.getString(R.string.arrived_at, poi?.name.orEmpty())
        )
        // Full progress regardless of the stored baseline.
        setProgress(1f)
    }

    /**
     * Shows the model's next step; with animate, the previous step fades out over it.
     */
    fun setModel(model: RouteHeaderModel, animate: Boolean) {
        // Read before the model is replaced, so it can be compared with the new first step.
        val previousStep = this.model?.items?.firstOrNull()
        this.model = model
        // The baseline only grows. Models of 600 then 450 keep it at 600; a later 700 raises it to
        // 700, putting progress back at 0.
        if (initialTravelTime < model.travelTime) {
            initialTravelTime = model.travelTime
        }
        val step = model.items.firstOrNull()
        // An empty item list leaves the shown step unchanged but still updates progress.
        if (step != null) {
            // Fades only when the step differs by RouteItemViewModel equality and there was a
            // previous step.
            if (animate && previousStep != null && previousStep != step) {
                fadeOutStep(previousStep)
            }
            showStep(binding.mainView, step.directionIconRes, step.directionMessage)
        }
        // For example, a baseline of 600 s and a travel time of 150 s give 0.75. A zero baseline
        // gives 0.
        setProgress(if (initialTravelTime > 0f) 1f - model.travelTime / initialTravelTime else 0f)
    }

    private fun showStep(stepBinding: AnimHelperBinding, iconRes: Int, message: String) {
        stepBinding.directionIconImg.setImageResource(iconRes)
        stepBinding.directionMessageTv.text = message
    }

    private fun fadeOutStep(step: RouteItemViewModel) {
        val helper = binding.animHelper
        // The helper takes the old step while the main view fades in from 0. The caller fills the
        // main view with the new step right after this.
        showStep(helper, step.directionIconRes, step.directionMessage)
        helper.root.animate().cancel()
        helper.root.alpha = 1f
        helper.root.visibility = VISIBLE
        binding.mainView.root.alpha = 0f
        binding.mainView.root.animate().alpha(1f).setDuration(ANIMATION_DURATION).start()
        helper.root.animate().alpha(0f).setDuration(ANIMATION_DURATION)
            .withEndAction { helper.root.visibility = INVISIBLE }
            .start()
    }

    /**
     * Moves the progress marker along its line; fraction runs from 0 (start) to 1 (destination).
     */
    private fun setProgress(fraction: Float) {
        val marker = binding.routeHeaderProgressImg
        // The marker's parent is used as the line; without a View parent nothing moves.
        val line = marker.parent as? View ?: return
        // Travel is the line width minus the marker width, keeping the marker inside the line: 0.5
        // on a 300 px line with a 20 px marker gives 140 px. Both widths are 0 before layout.
        marker.translationX = fraction.coerceIn(0f, 1f) * (line.width - marker.width)
    }

    companion object {
        /**
         * Milliseconds, shared by the slide and fade animations.
         */
        private const val ANIMATION_DURATION = 300L
    }
}
