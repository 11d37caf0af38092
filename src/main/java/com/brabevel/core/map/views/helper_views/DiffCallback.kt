package com.brabevel.core.map.views.helper_views

import androidx.recyclerview.widget.DiffUtil

/**
 * Items match only when they are the same instance (===), and contents match by equals. A new but
 * equal instance therefore diffs as a remove plus an insert.
 */
open class DiffCallback<T> : DiffUtil.Callback() {

    /**
     * Both lists start empty, so the first update reports every item as inserted.
     */
    private var oldList: List<T> = emptyList()
    private var newList: List<T> = emptyList()

    /**
     * Moves the current new list to the old list and stores the given list as the new one.
     */
    fun update(newList: List<T>?): DiffCallback<T> =
        this.apply {
            // Copies are kept so the caller cannot change a snapshot mid-diff.
            oldList = ArrayList(this.newList)
            this.newList = ArrayList(newList.orEmpty())
        }

    /**
     * Gets old list size
     */
    override fun getOldListSize(): Int = oldList.count()

    /**
     * Gets new list size
     */
    override fun getNewListSize(): Int = newList.count()

    /**
     * Checks if two items are the same instance.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList.getOrNull(oldItemPosition) === newList.getOrNull(newItemPosition)

    /**
     * Checks if two items have the same data.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList.getOrNull(oldItemPosition) == newList.getOrNull(newItemPosition)
}
