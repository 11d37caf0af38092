/*
 * Runs a search panel inside a bottom sheet, with a text field, an expandable result list and a
 * row of building filter chips. Text passed to onSearchInput is debounced and sent to
 * SearchViewModel.searchForText, and the view model's LiveData feeds results, messages and loading
 * state back into the adapter and views. Result clicks and typed text go out to
 * SearchEventsListener instances through the weakly held advertiser. Bottom sheet callbacks switch
 * the right icon, show or hide the keyboard and move the text field's right margin. Work routed
 * through fragmentReadyTaskHandler has its pending operations run once the view is laid out and
 * 150 ms have passed, and they are cancelled in onDestroyView.
 */
package com.brabevel.core.map.views.search

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.brabevel.MapLevelController
import com.brabevel.SearchViewBinding
import com.brabevel.util
import com.brabevel.advertiseEvents
import com.brabevel.BuildingFilterItemBinding
import com.brabevel.core.R
import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.helpers.AnimUtils
import com.brabevel.core.map.helpers.PendingTasksHandler
import com.brabevel.core.map.helpers.ViewModelFactory
import com.brabevel.core.map.helpers.extensions.addTextWatcher
import com.brabevel.core.map.helpers.extensions.setViewVisible
import com.brabevel.core.map.models.BottomSheet
import com.brabevel.core.map.models.events_listeners.SearchEventsListener
import com.brabevel.core.map.viewmodels.search.BuildingFilterViewModel
import com.brabevel.core.map.viewmodels.search.SearchViewModel
import com.brabevel.core.map.viewmodels.search.mappers.PoiMapper
import com.brabevel.core.map.views.helper_views.PTRFragment
import com.brabevel.core.map.views.search.adapters.ExpandableSearchListAdapter
import com.brabevel.core.map.widget.search.SearchItemViewModel
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.util.BottomSheetView
import com.brabevel.core.util.PTRAdvertiserImpl
import java.lang.ref.WeakReference

/**
 * Implements BottomSheetView, so expand, collapse and the slide and state callbacks come from the
 * sheet, and most overrides delegate straight to the interface defaults.
 */
class SearchFragment : PTRFragment(), BottomSheetView {

    private lateinit var searchViewModel: SearchViewModel

    private var _binding: SearchViewBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    internal val searchBinding: SearchViewBinding get() = _binding!!

    /**
     * Held weakly, so if nothing is set or the referent was cleared, clicks and text events are
     * dropped without error.
     */
    internal var advertiser: WeakReference<PTRAdvertiserImpl<PTRListener>>? = null
    /**
     * Set by taps that open the sheet and consumed in onBottomSheetStateChanged, so the keyboard
     * opens only after the sheet reports it is expanded.
     */
    private var keyboardPending = false
    /**
     * When false, a tap started the change, and animateRightMargin moves the margin instead of
     * onBottomSheetSlide; the state callback sets it back to true.
     */
    private var animateSlide = true
    override val fragmentReadyTaskHandler = PendingTasksHandler()
    /**
     * True after hide(); the delayed first show and expand() check it so a hidden panel is not
     * brought back by accident.
     */
    private var hidden = false
    /**
     * Latest text for searchRunnable, which reads it only when it fires, so just the last input in
     * a burst is searched.
     */
    private var searchInput = ""

    private val handler = Handler(Looper.getMainLooper())
    private val searchRunnable = Runnable { searchViewModel.searchForText(searchInput) }
    /**
     * Kept so onDestroyView can remove the delayed first show if it has not run yet.
     */
    private var readyRunnable: Runnable? = null
    /**
     * The right margin from the layout, captured in onViewCreated, which the collapsed state
     * returns to.
     */
    private var collapsedRightMargin = 0

    override lateinit var bottomSheet: BottomSheet

    internal lateinit var searchAdapter: ExpandableSearchListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = ViewModelFactory()
        // Scoped to this fragment, so the same SearchViewModel instance is returned across view
        // recreation.
        searchViewModel =
            ViewModelProvider(this, factory)[SearchViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = SearchViewBinding.inflate(inflater, container, false)
        return searchBinding.root
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The overlay covers the text field while collapsed (see onBottomSheetStateChanged), so a
        // tap on the field opens the sheet and asks for the keyboard.
        searchBinding.searchViewEtOverlay.setOnClickListener {
            animateSlide = false
            keyboardPending = true
            expand()
        }

        searchBinding.searchViewEt.addTextWatcher { text ->
            advertiser?.get()?.advertiseEvents { (it as? SearchEventsListener)?.onSearchInput(text) }
        }

        searchBinding.searchViewRightImg.setOnClickListener {
            // With text present the icon acts as clear; with no text it opens the sheet, and does
            // nothing when it is already expanded.
            if (searchBinding.searchViewEt.text.toString().isNotEmpty()) {
                searchBinding.searchViewEt.setText("")
            } else {
                animateSlide = false
                if (!isExpanded()) {
                    keyboardPending = true
                    expand()
                }
            }
        }

        val linearLayoutManager = LinearLayoutManager(context)
        searchAdapter = ExpandableSearchListAdapter(object :
            ExpandableSearchListAdapter.ItemEventListener {
            override fun onEvent(
                item: SearchItemViewModel,
                eventType: Int,
                groupPosition: Int?,
                view: View?
            ) {
                when (eventType) {
                    ExpandableSearchListAdapter.EventType.POI_CLICK -> {
                        // A group opens its first child, mapped into a PoiViewModel with the
                        // group's shared results, building and managers.
                        if (item is SearchItemViewModel.PoiGroupViewModel) {
                            // A group opens its first child, so childPois must be non-empty, or
                            // this throws.
                            onPoiClickedFromSearchResults(
                                PoiMapper.mapToItem(
                                    item.childPois[0],
                                    item.searchResults,
                                    item.searchBuilding,
                                    item.positionManager,
                                    item.pathManager
                                )
                            )
                        } else if (item is SearchItemViewModel.PoiViewModel) {
                            onPoiClickedFromSearchResults(item)
                        }
                    }
                    ExpandableSearchListAdapter.EventType.EXPAND_GROUP -> {
                        // Collapses every group except the clicked one, so at most one group stays
                        // open; a null position collapses them all and expands none.
                        for (i in searchAdapter.getItems().indices) {
                            //DON'T COLLAPSE THE CLICKED ITEM OR GROUP
                            if (groupPosition == null || i != groupPosition) {
                                searchBinding.searchRecyclerView.collapseGroup(i)
                            }
                        }
                        //EXPAND ONLY THE CLICKED ITEM / GROUP
                        groupPosition?.let {
                            searchBinding.searchRecyclerView.expandGroup(it)
                        }
                    }
                    ExpandableSearchListAdapter.EventType.COLLAPSE_GROUP -> {
                        //COLLAPSE THE EXPANDED GROUP
                        groupPosition?.let {
                            searchBinding.searchRecyclerView.collapseGroup(it)
                        }
                        //HIDE THE COLLAPSE VIEW
                        searchBinding.collapsePoiGroup.setViewVisible(false)
                    }
                }
            }
        })
        searchBinding.searchRecyclerView.setAdapter(searchAdapter)

        // Shows the collapse button only while expanded content is on screen
        searchBinding.searchRecyclerView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // An empty or not-yet-measured list gives no rows to inspect.
                if (totalItemCount == 0 || visibleItemCount == 0) {
                    return
                }
                // Any expanded item shows the collapse button at first; the loop below can then
                // override this.
                var expandedPosition = searchAdapter.getItems().indexOfFirst { it.isExpanded }
                if (expandedPosition == -1) {
                    searchBinding.collapsePoiGroup.setViewVisible(false)
                } else {
                    searchBinding.collapsePoiGroup.setViewVisible(true)
                }
                // Each visible row overwrites the visibility, so the last visible row decides it,
                // and an expanded group row forces it on. For example, with rows [expanded group,
                // plain item], the group turns it on and the item then turns it off.
                for (i in 0 until visibleItemCount) {
                    val anyItem: Any? = searchBinding.searchRecyclerView.getItemAtPosition(firstVisibleItem + i)
                    when (anyItem) {
                        is Poi -> {
                            searchBinding.collapsePoiGroup.setViewVisible(true)
                        }
                        else -> {
                            searchBinding.collapsePoiGroup.setViewVisible(false)
                        }
                    }
                    if (anyItem is SearchItemViewModel.PoiGroupViewModel && anyItem.isExpanded) {
                        searchBinding.collapsePoiGroup.setViewVisible(true)
                    }
                }
                //WHEN THE LIST CANNOT SCROLL FURTHER DOWN, COLLAPSE BUTTON IS UNNECESSARY
                if (!searchBinding.searchRecyclerView.canScrollVertically(1)) {
                    searchBinding.collapsePoiGroup.setViewVisible(false)
                }
            }
        })

        // Returning false leaves the touch unconsumed, so the list still scrolls while the
        // keyboard is dismissed.
        val touchListener = View.OnTouchListener { _, _ ->
            hideKeyboard()
            false
        }
        searchBinding.searchViewMessageTv.setOnTouchListener(touchListener)
        searchBinding.searchRecyclerView.setOnTouchListener(touchListener)

        searchBinding.collapsePoiGroup.setOnClickListener {
            // Collapses by adapter item index, so this assumes group positions match item
            // positions.
            for (i in 0 until searchAdapter.getItems().size) {
                searchBinding.searchRecyclerView.collapseGroup(i)
            }
            searchBinding.collapsePoiGroup.setViewVisible(false)
        }

        // The cast makes a nullable list; a null result clears the adapter in setSearchResults.
        searchViewModel.searchResultsLiveData.observe(viewLifecycleOwner) { searchResults ->
            setSearchResults(searchResults as ArrayList<SearchItemViewModel>?)
        }
        searchViewModel.uiMessageLiveData.observe(viewLifecycleOwner) {
            // A positive value is treated as a string resource id; null or 0 clears the message.
            searchBinding.searchViewMessageTv.text = if (it != null && it > 0) {
                getString(it)
            } else {
                ""
            }
        }
        searchViewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            updateLoadingState(isLoading ?: false)
        }

        searchBinding.collapseSearchViewImg.setOnClickListener {
            animateSlide = false
            collapse()
        }

        // Read before any slide or animation changes it, so it holds the layout value.
        val layoutParams = searchBinding.searchViewEt.layoutParams as ViewGroup.MarginLayoutParams
        collapsedRightMargin = layoutParams.rightMargin

        applyBottomSheetBehavior(view, false, 0, null)

        // The 150 ms delay runs after first layout; queued tasks run first, then show(), unless
        // hide() already set hidden.
        util.runWhenLaidOut(view) {
            val runnable = Runnable {
                fragmentReadyTaskHandler.runPendingOperations()
                if (!hidden) {
                    show()
                }
            }
            readyRunnable = runnable
            handler.postDelayed(runnable, 150)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Queued tasks and the posted first show read searchBinding, which throws once _binding
        // is null, so they are cancelled here.
        fragmentReadyTaskHandler.cancelOperations()
        readyRunnable?.let { handler.removeCallbacks(it) }
        _binding = null
    }

    /**
     * The margin follows the slide offset linearly from collapsedRightMargin to the collapse
     * icon's width. For example, with a margin of 16, a width of 48 and an offset of 0.5, it gives
     * 16 + 0.5 × 32 = 32.
     */
    override fun onBottomSheetSlide(bottomSheetView: View, slideOffset: Float) {
        if (animateSlide) {
            fragmentReadyTaskHandler.handle {
                val layoutParams =
                    searchBinding.searchViewEt.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.rightMargin =
                    (collapsedRightMargin + (slideOffset * (searchBinding.collapseSearchViewImg.width - collapsedRightMargin)).toInt())
                searchBinding.searchViewEt.requestLayout()
            }
        }
    }

    override fun onBottomSheetStateChanged(expanded: Boolean) {
        fragmentReadyTaskHandler.handle {
            // The clear icon shows whenever the sheet is expanded or text is present, so a
            // collapsed sheet with text still offers clearing.
            if (expanded || searchBinding.searchViewEt.text.toString().isNotEmpty()) {
                searchBinding.searchViewRightImg.setImageResource(R.drawable.ic_clear_text)
            } else {
                searchBinding.searchViewRightImg.setImageResource(R.drawable.ic_search)
            }
            // The keyboard opens only for expansions a tap asked for; a drag to expanded leaves it
            // closed.
            if (expanded && keyboardPending) {
                showKeyboard(searchBinding.searchViewEt)
                keyboardPending = false
            } else if (!expanded) {
                hideKeyboard()
                searchBinding.searchViewEt.clearFocus()
            }
            // The overlay comes back when collapsed so the next tap on the field goes to the
            // expand path.
            searchBinding.searchViewEtOverlay.setViewVisible(!expanded)
            // Snaps the margin to its end value for the new state, covering tap-driven changes
            // where slide updates were skipped.
            animateRightMargin(expanded)
            animateSlide = true
        }
    }

    override fun initBottomSheet(
        view: View,
        hideable: Boolean,
        peekHeight: Int,
        peekConstraintView: View?
    ) {
        super<BottomSheetView>.initBottomSheet(view, hideable, peekHeight, peekConstraintView)
    }

    override fun applyBottomSheetBehavior(
        view: View,
        hideable: Boolean,
        peekHeight: Int,
        peekConstraintView: View?
    ) {
        super<BottomSheetView>.applyBottomSheetBehavior(view, hideable, peekHeight, peekConstraintView)
    }

    override fun animatePeekHeight(to: Int) {
        super<BottomSheetView>.animatePeekHeight(to)
    }

    override fun expand() {
        super<BottomSheetView>.expand()
        // After hide(), peek height is 0, so show() restores it; otherwise the adapter is
        // refreshed for the now-visible list.
        if (hidden) {
            hidden = false
            show()
        } else {
            searchAdapter.notifyDataSetChanged()
        }
        searchBinding.searchViewRightImg.setImageResource(R.drawable.ic_clear_text)
        // updateLoadingState shows the loader only while expanded or expanding, so a load that
        // started while collapsed becomes visible here.
        if (searchViewModel.isLoading.value == true) {
            updateLoadingState(true)
        }
    }

    override fun collapse() {
        super<BottomSheetView>.collapse()
        hideKeyboard()
        searchBinding.searchViewRightImg.setImageResource(R.drawable.ic_search)
    }

    override fun toggleExpand() {
        if (isExpanded()) {
            collapse()
        } else {
            expand()
        }
    }

    override fun isExpandedOrPeeking(): Boolean {
        return super<BottomSheetView>.isExpandedOrPeeking()
    }

    override fun isExpanded() = bottomSheet.isExpanded()

    override fun isExpanding(): Boolean {
        return super<BottomSheetView>.isExpanding()
    }

    override fun isCollapsing(): Boolean {
        return super<BottomSheetView>.isCollapsing()
    }

    fun show() {
        // Peek height equals the search bar's layout height, so only the bar shows when collapsed.
        animatePeekHeight(searchBinding.searchViewBarLayout.layoutParams.height)
        searchAdapter.notifyDataSetChanged()
        fragmentReadyTaskHandler.runPendingOperations()
    }

    fun hide() {
        // Queued so a hide requested before the view is ready still applies once the pending
        // operations run.
        fragmentReadyTaskHandler.handle {
            hidden = true
            animatePeekHeight(0)
            collapse()
        }
    }

    /**
     * Debounces: each call cancels the pending search and schedules a new one 1000 ms later. For
     * example, typing "c" then "ca" 300 ms apart runs a single search for "ca", 1000 ms after the
     * last keystroke.
     */
    fun onSearchInput(searchInput: String) {
        this.searchInput = searchInput
        handler.removeCallbacks(searchRunnable)
        handler.postDelayed(searchRunnable, 1000L)
    }

    internal fun setMapDataHandler(mapDataWorker: MapLevelController) {
        // The adapter holds the controller weakly, so this fragment does not keep it alive.
        searchAdapter.mapDataWorker = WeakReference(mapDataWorker)
    }

    internal fun onPoiClickedFromSearchResults(poiViewModel: SearchItemViewModel.PoiViewModel) {
        advertiser?.get()
            ?.advertiseEvents { (it as? SearchEventsListener)?.onSearchRowEvent(poiViewModel) }
    }

    internal fun onSiteLoaded(currentSite: Site) {
        // populateBuildingFilters reads searchViewModel.buildingFilterModels, so it runs after
        // setSite.
        searchViewModel.setSite(currentSite)
        populateBuildingFilters()
    }

    private fun updateLoadingState(isLoading: Boolean) {
        // The right icon is hidden while the loader shows, so the two share one slot.
        searchBinding.searchViewLoader.setViewVisible(isLoading && (isExpanded() || isExpanding()))
        searchBinding.searchViewRightImg.setViewVisible(searchBinding.searchViewLoader.visibility != View.VISIBLE)
    }

    private fun setSearchResults(searchItems: ArrayList<SearchItemViewModel>?) {
        // The adapter's own list is cleared and refilled in place, and a null result leaves it
        // empty.
        searchAdapter.getItems().clear()
        searchItems?.let {
            searchAdapter.getItems().addAll(it)
        }
        searchAdapter.notifyDataSetChanged()
    }

    private fun animateRightMargin(expanding: Boolean) {
        val binding = searchBinding

        val targetWidth = if (expanding) binding.collapseSearchViewImg.width else collapsedRightMargin
        val layoutParams = binding.searchViewEt.layoutParams as ViewGroup.MarginLayoutParams
        val startWidth = layoutParams.rightMargin

        // No animator starts when the margin is already at the target, such as after a slide that
        // ended at the end value.
        if (startWidth == targetWidth) return

        AnimUtils.startIntAnimator(startWidth, targetWidth) {
            val animatedValue = it.animatedValue as Int
            layoutParams.rightMargin = animatedValue
            binding.searchViewEt.requestLayout()
        }
    }

    /**
     * Rebuilds every chip from scratch, and hides the filter row when there are no models.
     */
    private fun populateBuildingFilters() = with(searchBinding) {
        searchFiltersHorizontalScrollView.setViewVisible(true)
        searchFiltersLayout.removeAllViews()
        val viewModels = searchViewModel.buildingFilterModels ?: listOf()
        if (viewModels.isNotEmpty()) {
            viewModels.forEach { viewModel ->
                val itemBinding = BuildingFilterItemBinding.inflate(
                    LayoutInflater.from(context)
                )
                val layoutParams =
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, util.dpToPx(54))
                layoutParams.rightMargin = util.dpToPx(8)
                searchFiltersLayout.addView(itemBinding.root, layoutParams)
                itemBinding.root.tag = viewModel
                itemBinding.root.setOnClickListener {
                    hideKeyboard()
                    // Single selection: only the model whose object equals the clicked view's tag
                    // stays selected.
                    viewModels.forEach { viewModel ->
                        viewModel.isSelected = viewModel == it.tag
                    }
                    refreshFilterSelection()
                    // The filter is applied after the visuals refresh, by the clicked model's id.
                    searchViewModel.setBuildingIdFilter((it.tag as BuildingFilterViewModel).id)
                }
            }
            //REMOVE RIGHT MARGIN TO THE LAST ITEM
            (searchFiltersLayout.getChildAt(searchFiltersLayout.childCount - 1)
                .layoutParams as ViewGroup.MarginLayoutParams).rightMargin = 0
            refreshFilterSelection()
        } else {
            searchFiltersHorizontalScrollView.setViewVisible(false)
        }
    }

    private fun refreshFilterSelection() {
        // Views without a tag are skipped; only chips built above carry a BuildingFilterViewModel
        // tag.
        for (i in 0 until searchBinding.searchFiltersLayout.childCount) {
            searchBinding.searchFiltersLayout.getChildAt(i)?.let { filterItem ->
                if (filterItem.tag != null) {
                    val viewModel = filterItem.tag as BuildingFilterViewModel
                    val filterNameTextView =
                        filterItem.findViewById<TextView>(R.id.textViewFacilityName)
                    filterNameTextView.text = viewModel.name
                    // The selected chip gets the blue frame and text, and all others get white
                    // with gray text.
                    if (viewModel.isSelected) {
                        filterItem.setBackgroundResource(R.drawable.bg_blue_framed)
                        filterNameTextView.setTextColor(getColor(R.color.royal_blue))
                    } else {
                        filterItem.setBackgroundResource(R.drawable.bg_white_framed)
                        filterNameTextView.setTextColor(getColor(R.color.dusty_gray))
                    }
                }
            }
        }
    }
}
