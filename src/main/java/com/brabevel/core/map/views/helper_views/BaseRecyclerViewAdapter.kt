package com.brabevel.core.map.views.helper_views

import android.util.Log
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.orDefault

/**
 * Generic basic recycler view adapter class. It holds a list of items and callbacks for item click and long
 * click events.
 * [RecyclerView.Adapter] is extended with [BaseRecyclerViewHolder] objects.
 */
abstract class BaseRecyclerViewAdapter<T : Any>(
    items: List<T>? = null,
    onItemClick: ((T) -> Unit)? = null,
    onItemLongClick: ((T) -> Unit)? = null,
    private val diffCallback: DiffCallback<T> = DiffCallback()
) : RecyclerView.Adapter<BaseRecyclerViewHolder<T>>() {

    companion object {
        const val TAG: String = "BaseRecyclerViewAdapter"
    }

    /**
     * Holds the adapter's own copy, so changes to a list passed in later do not affect it.
     */
    private val items = mutableListOf<T>()

    private var itemClickListener: ((T) -> Unit)? = onItemClick
    private var itemLongClickListener: ((T) -> Unit)? = onItemLongClick

    init {
        items?.let { this.items.addAll(it) }
    }

    /**
     * Creates a new view holder.
     * @param parent The parent view group of the new view.
     * @param viewType The view type of the new [BaseRecyclerViewHolder].
     *
     * @return A [BaseRecyclerViewHolder] for the given view type.
     */
    abstract protected fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<T>

    /**
     * Listeners are captured when a holder is created. A listener set afterwards only reaches
     * holders created after that. A click at a position outside the list is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<T> {
        createItemViewHolder(parent, viewType).apply {
            this@BaseRecyclerViewAdapter.itemClickListener?.let { itemClickListener = { position -> getItem(position)?.let(it) } }
            this@BaseRecyclerViewAdapter.itemLongClickListener?.let { itemLongClickListener = { position -> getItem(position)?.let(it) } }
            return this
        }
    }

    override fun onBindViewHolder(viewHolder: BaseRecyclerViewHolder<T>, position: Int) {
        // Positions outside the list leave the holder unbound.
        getItem(position)?.let { viewHolder.bindItem(it) }
    }

    override fun getItemCount(): Int {
        return items.size;
    }

    /**
     * Gets all the items.
     *
     * @return A list contains all the items in this adapter.
     */
    fun getItems(): ArrayList<T> {
        // Returns a copy; changing it does not change the adapter.
        return ArrayList(items);
    }

    /**
     * Filters a copy, keeping the adapter's order.
     */
    fun getItems(predicate: (T) -> Boolean) : List<T> = ArrayList<T>().apply {
        getItems().forEach {
            if (predicate.invoke(it)) {
                this.add(it)
            }
        }
    }

    /**
     * Sets the items for this adapter.
     *
     * @param items A list of items to set.
     */
    open fun setItems(items: List<T>?) {
        // The diff runs from the adapter's current items to the new list. A null list clears the
        // adapter.
        this.diffCallback.update(this.items).update(items)
        DiffUtil.calculateDiff(this.diffCallback).dispatchUpdatesTo(this)

        this.items.clear()
        this.items.addAll(items.orEmpty())
    }

    /**
     * Adds items to current list.
     *
     * @param items A list of items to add.
     */
    fun addItems(items: List<T>) {
        // Captured before adding, so it is the index of the first new item.
        val positionStart = itemCount
        this.items.addAll(items)
        notifyItemRangeInserted(positionStart, items.size)
    }

    /**
     * Clear items from adapter.
     */
    fun clearItems() {
        items.clear()
        // A full refresh with no item animations.
        notifyDataSetChanged()
    }

    /**
     * Gets the item at the specified position.
     *
     * @param position The position of the item to return.
     *
     * @return The item at the specified position, null if the position is outside the valid positions [0..(n-1)].
     */
    fun getItem(position: Int): T? {
        return items.getOrNull(position)
    }

    /**
     * Throws IndexOutOfBoundsException when the adapter is empty.
     */
    fun first() : T {
        return items[0]
    }

    fun firstOrNull() : T? {
        return items.firstOrNull()
    }

    /**
     * Adds an item at the specified position.
     *
     * @param item The item to add.
     * @param position The position to add the item.
     */
    fun addItem(item: T, position: Int) {
        // position must be in 0..itemCount or this throws IndexOutOfBoundsException.
        items.add(position, item)
        notifyItemInserted(position)
    }

    /**
     * Updates an item that already exists in the list.
     *
     * @param item The new item that will replace the old.
     */
    fun updateItem(item: T) {
        // Matches by equals and replaces the first equal item.
        indexOf(item)
            ?.let { updateItem(item, it) }
            .orDefault {
                Log.w(TAG, "The item to be updated could not found in this adapter -> $item");
            }
    }

    /**
     * Replaces the old item at the specified position with the new provided item.
     *
     * @param item The new item to replace the old.
     * @param position The position of the item to replace.
     */
    fun updateItem(item: T, position: Int) {
        // Out-of-range positions are ignored without notifying.
        takeIf { items.indices.contains(position) }
            ?.run {
                items[position] = item
                notifyItemChanged(position)
            }
    }

    /**
     * Removes an item from the specified position.
     *
     * @param position The position of the item to be removed.
     */
    fun removeItem(position: Int) {
        // Out-of-range positions are ignored without notifying.
        takeIf { items.indices.contains(position) }
            ?.run {
                items.removeAt(position)
                notifyItemRemoved(position)
            }
    }

    /**
     * Removes the specified item from the list.
     *
     * @param item The item to be removed.
     */
    fun removeItem(item: T) {
        indexOf(item)
            ?.let { removeItem(it) }
            .orDefault {
                Log.w(TAG, "The item to be removed could not found in this adapter -> $item");
            }
    }

    /**
     * Gets the indexof the specified item.
     *
     * @param item The item to get the index of.
     *
     * @return The index of the specified item, null if it doesn't exist in this adapter.
     */
    fun indexOf(item: T): Int? {
        // Maps indexOf's -1 to null.
        return items.indexOf(item).takeIf { it >= 0 }
    }

    /***
     * @return Whether this adapter is empty or not.
     */
    fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    /**
     * Only affects view holders created after this call.
     */
    fun setItemClickListener(onItemClick: (T) -> Unit) {
        this.itemClickListener = onItemClick
    }

    fun setItemLongClickListener(onItemLongClick: (T) -> Unit) {
        this.itemLongClickListener = onItemLongClick
    }
}
