/*
 * Turns a list of LevelViewModel into recycler rows and sends row clicks back to the
 * LevelClickListener given at construction. Each holder reports only the index of the clicked row,
 * and the adapter turns that index back into a model. Binding a row passes its model to the row's
 * level view.
 */
package com.brabevel.core.map.views.level_selector

import android.view.LayoutInflater
import android.view.ViewGroup
import com.brabevel.LevelItemBinding
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.map.views.helper_views.BaseRecyclerViewAdapter
import com.brabevel.core.map.views.helper_views.BaseRecyclerViewHolder

internal class LevelAdapter(
        levelViewModels: ArrayList<LevelViewModel>,
        private val clickListener: LevelClickListener,
) : BaseRecyclerViewAdapter<LevelViewModel>(levelViewModels) {

    interface LevelClickListener {
        fun onLevelClicked(levelViewModel: LevelViewModel)
    }

    /**
     * Create view holder for the given [viewType]
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<LevelViewModel> {
        // The inflate call gets no parent, so the parent's layout parameters are not used when the
        // row root is created.
        val holder = LevelViewHolder(LevelItemBinding.inflate(LayoutInflater.from(parent.context)))
        // getItem returns null for an index with no item, so a click on a stale row is dropped and
        // the listener is not called.
        holder.itemClickListener = { itemIndex ->
            getItem(itemIndex)?.let {
                clickListener.onLevelClicked(it)
            }
        }
        return holder
    }

    // region Level View Holder
    /**
     * View holder for [LevelViewModel] items
     */
    class LevelViewHolder(private val itemBinding: LevelItemBinding) :
            BaseRecyclerViewHolder<LevelViewModel>(itemBinding.root) {

        override fun bindItem(item: LevelViewModel) {
            super.bindItem(item)
            itemBinding.levelView.setModel(item)
        }
    }
    // endregion
}
