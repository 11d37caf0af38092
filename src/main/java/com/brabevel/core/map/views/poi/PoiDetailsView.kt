/*
 * A ConstraintLayout used as a bottom sheet that shows a point of interest: its location path,
 * name, description, travel duration, opening times, at most one image, and a route button.
 * setModel fills the views from a PoiDetailsModel. It also looks up route data and widget settings
 * through the weakly held MapLevelController. Close, route and expand actions all go through
 * notifyEvent, which hands them to the controller fragment's advertised listeners. If
 * mapDataWorker is unset or cleared, the null-safe lookups quietly skip the route check, the
 * config checks and every notification.
 */
package com.brabevel.core.map.views.poi

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.AttrRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.brabevel.MapLevelController
import com.brabevel.NamedTimeUnit
import com.brabevel.PoiDetailBinding
import com.brabevel.core.R
import com.brabevel.core.map.helpers.extensions.setTextRes
import com.brabevel.core.map.helpers.extensions.setViewVisible
import com.brabevel.core.map.models.BottomSheet
import com.brabevel.core.map.models.PoiDetailViewAction
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.map.models.events_listeners.PoiDetailEventsListener
import com.brabevel.core.util.BottomSheetView
import com.brabevel.replaceAll
import java.lang.ref.WeakReference

class PoiDetailsView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr), BottomSheetView {

    /**
     * This list is owned here and also read by imagesAdapter. It is a val and is only changed in
     * place, so both always point at the same list.
     */
    private val imageList = arrayListOf<String>()
    private val imagesAdapter = PoiDetailImagesAdapter(imageList)

    var poiDetailsModel: PoiDetailsModel? = null
    override lateinit var bottomSheet: BottomSheet
    /**
     * Held weakly so this view does not keep the controller alive. Each use goes through get(),
     * which may return null.
     */
    internal var mapDataWorker: WeakReference<MapLevelController>? = null

    /**
     * The binding holds this view's own child views, so it is kept across detach and reattach.
     */
    private var _binding: PoiDetailBinding? = PoiDetailBinding.inflate(LayoutInflater.from(context), this, true)
    private val binding get() = _binding!!

    init {
        with(binding) {
            setOnClickListener {
                // intercept clicks
            }
            // Closing first collapses the sheet and then reports Dismiss.
            poiDetailCloseImageView.setOnClickListener {
                collapse()
                notifyEvent(PoiDetailViewAction.Dismiss)
            }
            routeToPoiButton.setOnClickListener {
                val mapWidget = mapDataWorker?.get()?.fragmentRef?.get()
                // Only an explicit false picks NavigateWithoutRouteSummary. A missing widget or
                // config gives null, which does not equal false, so plain Navigate is sent.
                val routeSummaryDisabled = mapWidget?.widgetConfig?.isRouteSummaryEnabled == false

                notifyEvent(if (routeSummaryDisabled) PoiDetailViewAction.NavigateWithoutRouteSummary else PoiDetailViewAction.Navigate)
            }
            poiImagesRecyclerView.adapter = this@PoiDetailsView.imagesAdapter
        }

        // The collapsed peek height is anchored to the route button wrapper, and the sheet can be
        // hidden. Set up once the view is laid out in its CoordinatorLayout.
        initBottomSheet(this, true, peekConstraintView = this@PoiDetailsView.binding.routeToPoiWrapper)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    fun setModel(poiDetailsModel: PoiDetailsModel) = with(binding) {
        this@PoiDetailsView.poiDetailsModel = poiDetailsModel

        val level = poiDetailsModel.poi.location.level
        val levelName = level?.title
        val buildingName = level?.building?.displayableTitle
        val siteName = level?.building?.site?.title

        // Kotlin templates print a missing part as the text null. For example, a level with no
        // building shows "L1 / null / null".
        poiLocationTv.text = "$levelName / $buildingName / $siteName"

        poiNameTextView.text = poiDetailsModel.poi.name
        poiDescriptionTextView.text = poiDetailsModel.poi.description

        if (poiDetailsModel.routingEnabled) {
            // Visibility is only updated when routing is on. Otherwise the duration view keeps
            // whatever visibility it had from the last model. A duration of -1, or no route data,
            // hides it.
            val poiModel = mapDataWorker?.get()?.getPoiDetails(poiDetailsModel.poi.id)

            durationToPoiValueTextView.visibility =
                if (poiModel != null && poiModel.duration != -1) View.VISIBLE else View.GONE
        }

        // The text always comes from the model's own duration, not from the looked-up poiModel.
        durationToPoiValueTextView.text = NamedTimeUnit.formatDuration(poiDetailsModel.duration.toLong(), true)

        // A missing key gives null and hides the row. A value that is not a String makes the cast
        // throw ClassCastException.
        val openingTimes = poiDetailsModel.poi.extraData["Opening Times"] as String?

        openingTimesTextView.setViewVisible(openingTimes != null)
        // orEmpty still fills the template when the row is hidden, so its text never carries an
        // old value.
        openingTimesTextView.setTextRes(R.string.poi_detail_opening_times_template, openingTimes.orEmpty())

        val imageUrl = poiDetailsModel.poi.imageUrl
        val hasImage = imageUrl != null && imageUrl.isNotEmpty()

        poiImagesLabelTextView.setViewVisible(hasImage)
        poiImagesRecyclerView.setViewVisible(hasImage)
        // The new list holds the image URL or nothing, so the adapter shows zero or one image.
        imageList.replaceAll(arrayListOf<String>().apply { imageUrl?.let { add(it) } })
        // A full refresh is needed because the adapter reads the shared list directly.
        imagesAdapter.notifyDataSetChanged()

        val mapWidget = mapDataWorker?.get()?.fragmentRef?.get()
        // This only ever hides the button. Nothing here shows it again, so it stays hidden for any
        // later models.
        if (mapWidget?.widgetConfig?.locationEnabled == false) {
            routeToPoiButton.setViewVisible(false)
        }
    }

    fun setBottomButtonEnabled(isEnabled: Boolean) = with(binding) {
        routeToPoiButton.isEnabled = isEnabled
        // A disabled button is drawn at 60% opacity.
        routeToPoiButton.alpha = if (isEnabled) 1f else 0.6f
    }

    fun setLoading(isLoading: Boolean) = with(binding) {
        routeToPoiLoader.setViewVisible(isLoading)
    }

    override fun expand() {
        super.expand()
        notifyEvent(PoiDetailViewAction.Expand)
    }

    fun notifyEvent(poiDetailViewAction: PoiDetailViewAction) {
        // The current POI is passed along, or null if setModel has not run yet. Advertised
        // listeners that are not PoiDetailEventsListener are skipped by the safe cast.
        mapDataWorker?.get()?.fragmentRef?.get()?.advertise {
            (it as? PoiDetailEventsListener)?.onPoiDetailViewAction(
                this,
                poiDetailViewAction,
                poiDetailsModel?.poi
            )
        }
    }

    override fun applyBottomSheetBehavior(
        view: View,
        hideable: Boolean,
        peekHeight: Int,
        peekConstraintView: View?
    ) {
        super.applyBottomSheetBehavior(view, hideable, peekHeight, peekConstraintView)
    }

    override fun initBottomSheet(
        view: View,
        hideable: Boolean,
        peekHeight: Int,
        peekConstraintView: View?
    ) {
        super.initBottomSheet(view, hideable, peekHeight, peekConstraintView)
    }

    override fun animatePeekHeight(to: Int) {
        super.animatePeekHeight(to)
    }

    /**
     * State changes and slide offsets are ignored by this sheet.
     */
    override fun onBottomSheetStateChanged(expanded: Boolean) = Unit

    override fun onBottomSheetSlide(bottomSheetView: View, slideOffset: Float) = Unit

}
