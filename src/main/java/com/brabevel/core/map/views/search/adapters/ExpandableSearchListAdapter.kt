/*
 * Adapts a synchronized list of search results to an ExpandableListView. Each top-level item
 * becomes a group row, and each child row of a POI group shows one of that group's POIs, starting
 * from the second one. Taps and expand or collapse gestures go out through
 * ItemEventListener.onEvent with an EventType code; this class does not expand or collapse the
 * list itself. The expansion callbacks keep each item's isExpanded flag and the expandedIds list
 * up to date. Every row view is inflated fresh, and the latest binding of each kind is kept in a
 * field.
 */
package com.brabevel.core.map.views.search.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import com.brabevel.ItemSearchPoiBinding
import com.brabevel.ItemSearchPoiChildBinding
import com.brabevel.ItemSearchPoiGroupBinding
import com.brabevel.MapLevelController
import com.brabevel.NamedTimeUnit
import com.brabevel.core.R
import com.brabevel.core.map.helpers.extensions.setTextRes
import com.brabevel.core.map.helpers.extensions.setViewVisible
import com.brabevel.core.map.viewmodels.search.mappers.PoiMapper
import com.brabevel.core.map.widget.search.SearchItemViewModel
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

internal class ExpandableSearchListAdapter(
    private val listener: ItemEventListener
) : BaseExpandableListAdapter() {

    interface ItemEventListener {
        /**
         * groupPosition defaults to -1 and view to null, so the POI click handlers, which pass
         * neither, report -1 and null.
         */
        fun onEvent(
            item: SearchItemViewModel,
            type: @EventType Int,
            groupPosition: Int? = -1,
            view: View? = null
        )
    }

    /**
     * Because of its source retention and type-use targets, it only marks the Int parameter in
     * onEvent; the companion constants are the values sent there.
     */
    @Target(AnnotationTarget.TYPE, AnnotationTarget.TYPE_PARAMETER)
    @Retention(AnnotationRetention.SOURCE)
    annotation class EventType {
        companion object {
            const val POI_CLICK = 0
            const val EXPAND_GROUP = 1
            const val COLLAPSE_GROUP = 2
        }
    }

    /**
     * Every index access below first checks the index against items.size and returns a placeholder
     * when it is out of range.
     */
    private val items = Collections.synchronizedList(ArrayList<SearchItemViewModel>())
    internal var mapDataWorker: WeakReference<MapLevelController>? = null
    /**
     * These three fields keep the binding most recently inflated by getGroupView or getChildView;
     * each new row overwrites them.
     */
    private var itemSearchPoiBinding: ItemSearchPoiBinding? = null
    private var itemSearchPoiChildBinding: ItemSearchPoiChildBinding? = null
    private var itemSearchPoiGroupBinding: ItemSearchPoiGroupBinding? = null
    /**
     * getChildView sets this to the id of the child row for a group's last POI.
     */
    var expandedChildId: String = ""
    /**
     * onGroupExpanded adds to this list and onGroupCollapsed empties it.
     */
    private val expandedIds = Collections.synchronizedList(mutableListOf<String>())


    override fun getGroupCount() = items.size

    /**
     * A group row already shows a group's first POI, so only the remaining ones count as children;
     * for example, a group with 4 childPois reports 3 children. Single POIs report none.
     */
    override fun getChildrenCount(groupPos: Int): Int {
        if (groupPos >= items.size) return 0

        return when (val childItem = items[groupPos]) {
            is SearchItemViewModel.PoiGroupViewModel -> {
                childItem.childPois.size - 1
            }
            else -> 0
        }
    }

    /**
     * Out-of-range positions give an empty string, so the inferred return type is Any.
     */
    override fun getGroup(groupPos: Int) = if (groupPos >= items.size) "" else items[groupPos]

    override fun getChild(groupPos: Int, childPos: Int) = if (groupPos >= items.size) "" else
        when (val childItem = items[groupPos]) {
            is SearchItemViewModel.PoiGroupViewModel -> {
                // Child 0 is childPois[1], as in getChildView.
                if (childPos + 1 >= childItem.childPois.size) "" else childItem.childPois[childPos + 1]
            }
            else -> ""
        }

    /**
     * Ids are the hash of the item's id string, which is why hasStableIds can return true; -1
     * marks an out-of-range position.
     */
    override fun getGroupId(groupPos: Int) =
        if (groupPos >= items.size) -1L else items[groupPos].id.hashCode().toLong()

    /**
     * Applies the same one-POI offset as getChild, with -1 for positions that are out of range or
     * not in a group.
     */
    override fun getChildId(groupPos: Int, childPos: Int) = if (groupPos >= items.size) -1L
    else {
        when (val childItem = items[groupPos]) {
            is SearchItemViewModel.PoiGroupViewModel -> {
                if (childPos + 1 >= childItem.childPois.size) -1L else childItem.childPois[childPos + 1].id.hashCode()
                    .toLong()
            }
            else -> -1L
        }
    }

    override fun hasStableIds() = true

    /**
     * The group's isExpanded flag is set, and the ids of all its childPois, including the first
     * one shown in the group row, are added to expandedIds.
     */
    override fun onGroupExpanded(groupPosition: Int) {
        super.onGroupExpanded(groupPosition)
        if (groupPosition >= items.size) return

        items[groupPosition].isExpanded = true
        if (items[groupPosition] is SearchItemViewModel.PoiGroupViewModel) {
            (items[groupPosition] as SearchItemViewModel.PoiGroupViewModel).childPois.forEach { poi ->
                expandedIds.add(poi.id)
            }
        }

    }

    /**
     * Collapsing any group empties the whole of expandedIds, not only this group's ids.
     */
    override fun onGroupCollapsed(groupPosition: Int) {
        super.onGroupCollapsed(groupPosition)
        if (groupPosition >= items.size) return

        items[groupPosition].isExpanded = false
        expandedIds.clear()
    }

    /**
     * convertView is never reused, so each call inflates a new layout.
     */
    override fun getGroupView(
        groupPos: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        // At an out-of-range position this returns the root of the last inflated single-POI
        // binding. That binding exists only if getGroupView has already drawn a non-group item.
        if (groupPos >= items.size) return itemSearchPoiBinding!!.root

        val item = items[groupPos]

        if (item.isGroup()) {
            val itemSearchPoiGroupBinding =
                ItemSearchPoiGroupBinding.inflate(LayoutInflater.from(parent?.context), parent, false)
            this.itemSearchPoiGroupBinding = itemSearchPoiGroupBinding
            if (item is SearchItemViewModel.PoiGroupViewModel) {
                // The label counts the POIs left once the one shown in this row is taken away,
                // matching getChildrenCount.
                itemSearchPoiGroupBinding.poiGroupLocationsTextView.setTextRes(R.string.more_poi, item.childCount - 1)
                itemSearchPoiGroupBinding.searchPoiLayout.root.setOnClickListener {
                    handleGroupClick(
                        this@ExpandableSearchListAdapter,
                        item,
                        it
                    )
                }
                itemSearchPoiGroupBinding.searchPoiLayout.nameTextView.text = item.name
                itemSearchPoiGroupBinding.searchPoiLayout.locationTextView.text = item.getLocationText() ?: ""
                // The distance area is shown when a duration exists or for the first row; the text
                // inside it is shown only for a non-zero duration. For example, a duration of 0 at
                // position 0 shows the area with its text hidden, and no duration at position 3
                // hides the whole area.
                itemSearchPoiGroupBinding.searchPoiLayout.layoutPoiDistance.visibility =
                    if (item.getDurationInMins() != null || groupPos == 0) View.VISIBLE else View.GONE
                item.getDurationInMins()?.let { time ->
                    if (time != 0) {
                        itemSearchPoiGroupBinding.searchPoiLayout.distanceToPoiTextView.setViewVisible(true)
                        itemSearchPoiGroupBinding.searchPoiLayout.distanceToPoiTextView.text =
                            NamedTimeUnit.format(value = time, roundResult = true)
                    } else {
                        itemSearchPoiGroupBinding.searchPoiLayout.distanceToPoiTextView.setViewVisible(false)
                    }
                } ?: run {
                    itemSearchPoiGroupBinding.searchPoiLayout.distanceToPoiTextView.setViewVisible(false)
                }

                // A collapsed group resets its toggle to the arrow and the R.string.show label. It
                // also sends COLLAPSE_GROUP to the listener every time it is bound, not only when
                // the user collapses it.
                if (isExpanded) {
                    itemSearchPoiGroupBinding.poiGroupExpandIndicator.setViewVisible(false)
                } else {
                    itemSearchPoiGroupBinding.poiGroupExpandIndicator.setViewVisible(true)
                    itemSearchPoiGroupBinding.poiGroupExpandArrow.setImageResource(R.drawable.ic_arrow_down)
                    itemSearchPoiGroupBinding.poiGroupLocationsTextView.visibility = View.VISIBLE
                    itemSearchPoiGroupBinding.textViewExpandStatus.setText(R.string.show)
                    listener.onEvent(item, EventType.COLLAPSE_GROUP, groupPos)
                }

                // The click handler receives this row's binding, so it reads and changes the same
                // label that was set just above.
                itemSearchPoiGroupBinding.poiGroupExpandIndicator.setOnClickListener { view ->
                    handleExpandToggle(
                        itemSearchPoiGroupBinding,
                        this@ExpandableSearchListAdapter,
                        item,
                        groupPos,
                        view
                    )
                }
                itemSearchPoiGroupBinding.searchPoiLayout.nearestTextView.setViewVisible(true)
            }
            return itemSearchPoiGroupBinding.root
        } else {
            // Unlike the group layout, this inflate call is given no parent.
            val itemSearchPoiBinding = ItemSearchPoiBinding.inflate(LayoutInflater.from(parent?.context))
            this.itemSearchPoiBinding = itemSearchPoiBinding
            itemSearchPoiBinding.searchPoiLayout.nearestTextView.setViewVisible(false)
            itemSearchPoiBinding.searchPoiLayout.root.setOnClickListener { handleItemClick(this@ExpandableSearchListAdapter, item, it) }
            itemSearchPoiBinding.searchPoiLayout.nameTextView.text = item.name
            itemSearchPoiBinding.searchPoiLayout.locationTextView.text = item.getLocationText() ?: ""
            itemSearchPoiBinding.searchPoiLayout.layoutPoiDistance.visibility =
                if (item.getDurationInMins() != null || groupPos == 0) View.VISIBLE else View.GONE
            item.getDurationInMins()?.let { time ->
                if (time != 0) {
                    itemSearchPoiBinding.searchPoiLayout.distanceToPoiTextView.setViewVisible(true)
                    itemSearchPoiBinding.searchPoiLayout.distanceToPoiTextView.text =
                        NamedTimeUnit.format(value = time, roundResult = true)
                } else {
                    itemSearchPoiBinding.searchPoiLayout.distanceToPoiTextView.setViewVisible(false)
                }
            } ?: run {
                itemSearchPoiBinding.searchPoiLayout.distanceToPoiTextView.setViewVisible(false)
            }

            return itemSearchPoiBinding.root
        }
    }

    /**
     * Like getGroupView, this always inflates a new layout and ignores convertView.
     */
    override fun getChildView(
        groupPos: Int,
        childPos: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val itemSearchPoiChildBinding =
            ItemSearchPoiChildBinding.inflate(LayoutInflater.from(parent?.context))
        this.itemSearchPoiChildBinding = itemSearchPoiChildBinding
        val itemChildPosition =
            childPos + 1 // the group's first POI is not listed as a child

        // An out-of-range group gets an empty child row with no text and no listeners.
        if (groupPos >= items.size) return itemSearchPoiChildBinding.root
        val poiGroup = items[groupPos]

        // The size check keeps the offset index inside childPois; for non-group items the empty
        // row is returned.
        if (poiGroup is SearchItemViewModel.PoiGroupViewModel && itemChildPosition < poiGroup.childPois.size) {
            val poi = poiGroup.childPois[itemChildPosition]
            // Each child POI is mapped again on every bind, using the group's shared search
            // results, building, position manager and path manager.
            val poiItem = PoiMapper.mapToItem(
                poi = poi,
                searchResults = poiGroup.searchResults,
                searchBuilding = poiGroup.searchBuilding,
                positionManager = poiGroup.positionManager,
                pathManager = poiGroup.pathManager
            )

            itemSearchPoiChildBinding.searchPoiLayout.nameTextView.text = poiItem.name
            itemSearchPoiChildBinding.searchPoiLayout.locationTextView.text = poiItem.getLocationText() ?: ""
            itemSearchPoiChildBinding.searchPoiLayout.layoutPoiDistance.visibility =
                if (poiItem.getDurationInMins() != null || groupPos == 0) View.VISIBLE else View.GONE
            poiItem.getDurationInMins()?.let { time ->
                if (time != 0) {
                    itemSearchPoiChildBinding.searchPoiLayout.distanceToPoiTextView.setViewVisible(true)
                    itemSearchPoiChildBinding.searchPoiLayout.distanceToPoiTextView.text =
                        NamedTimeUnit.format(value = time, roundResult = true)
                } else {
                    itemSearchPoiChildBinding.searchPoiLayout.distanceToPoiTextView.setViewVisible(false)
                }
            } ?: run {
                itemSearchPoiChildBinding.searchPoiLayout.distanceToPoiTextView.setViewVisible(false)
            }

            // Only the row for the group's last POI shows the child indicator; with 4 childPois,
            // that is childPos 2, which maps to index 3.
            if (poiGroup.childPois.size - 1 == itemChildPosition) {
                itemSearchPoiChildBinding.searchPoiLayout.poiChildExpandIndicator.setViewVisible(true)
                expandedChildId = poiItem.id
                // Tapping this indicator reports COLLAPSE_GROUP for the parent group.
                itemSearchPoiChildBinding.searchPoiLayout.poiChildExpandIndicator.setOnClickListener { view ->
                    handleChildExpandClick(
                        this@ExpandableSearchListAdapter,
                        poiGroup,
                        groupPos,
                        view
                    )
                }
            } else {
                itemSearchPoiChildBinding.searchPoiLayout.poiChildExpandIndicator.setViewVisible(false)
            }

            itemSearchPoiChildBinding.searchPoiLayout.root.setOnClickListener { handlePoiItemClick(this@ExpandableSearchListAdapter, poiItem, it) }
        }

        return itemSearchPoiChildBinding.root
    }

    /**
     * Returns the adapter's own synchronized list, not a copy, so changes made by callers change
     * what the adapter shows.
     */
    fun getItems() = items

    override fun isChildSelectable(groupPos: Int, childPos: Int) = true

    /**
     * Group rows and single-POI rows report the same POI_CLICK event and leave groupPosition at
     * its default.
     */
    private fun handleGroupClick(adapter: ExpandableSearchListAdapter, item: SearchItemViewModel, view: View) {
        adapter.listener.onEvent(item, EventType.POI_CLICK)
    }

    private fun handleItemClick(adapter: ExpandableSearchListAdapter, item: SearchItemViewModel, view: View) {
        adapter.listener.onEvent(item, EventType.POI_CLICK)
    }

    /**
     * A child tap reports the mapped PoiViewModel for that child, not the group it belongs to.
     */
    private fun handlePoiItemClick(
        adapter: ExpandableSearchListAdapter,
        item: SearchItemViewModel.PoiViewModel,
        view: View
    ) {
        adapter.listener.onEvent(item, EventType.POI_CLICK)
    }

    private fun handleChildExpandClick(
        adapter: ExpandableSearchListAdapter,
        viewModel: SearchItemViewModel,
        position: Int,
        view: View
    ) {
        adapter.listener.onEvent(viewModel, EventType.COLLAPSE_GROUP, position)
    }

    /**
     * The branch is chosen from the label's current text, not from the item's isExpanded flag.
     */
    private fun handleExpandToggle(
        binding: ItemSearchPoiGroupBinding,
        adapter: ExpandableSearchListAdapter,
        viewModel: SearchItemViewModel,
        position: Int,
        view: View
    ) {
        val expandStatus = binding.textViewExpandStatus.text
        // On expand, only the indicator is hidden here; the caller's handling of EXPAND_GROUP and
        // the later rebind decide the rest of the row's state.
        if (expandStatus.contains("show", ignoreCase = true)) {
            binding.poiGroupExpandIndicator.setViewVisible(false)
            adapter.listener.onEvent(viewModel, EventType.EXPAND_GROUP, position)
        } else {
            // Collapsing writes back the same arrow and R.string.show label that getGroupView sets
            // for a collapsed group, so the next tap is judged against that text.
            binding.poiGroupExpandIndicator.setViewVisible(true)
            binding.poiGroupExpandArrow.setImageResource(R.drawable.ic_arrow_down)
            binding.poiGroupLocationsTextView.visibility = View.VISIBLE
            binding.textViewExpandStatus.setText(R.string.show)
            adapter.listener.onEvent(viewModel, EventType.COLLAPSE_GROUP, position)
        }
    }
}
