/*
 * Wires click and long-click handling once per holder in the constructor, so subclasses only
 * override bindItem. The listeners are nullable properties set after construction and read when
 * the event fires. Positions are also read then, so a recycled holder reports the row it currently
 * shows.
 */
package com.brabevel.core.map.views.helper_views

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * View holder of [BaseRecyclerViewAdapter]: binds one item and reports clicks and long clicks on
 * its view with the holder's current position.
 */
abstract class BaseRecyclerViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var itemClickListener: ((Int) -> Unit)? = null
    var itemLongClickListener: ((Int) -> Unit)? = null

    init {
        itemView.setOnClickListener {
            // A click while the position is NO_POSITION, during a layout change, is ignored; so is
            // a click with no listener set.
            adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { itemClickListener?.invoke(it) }
        }
        itemView.setOnLongClickListener {
            val listener = itemLongClickListener
            val position = adapterPosition
            // Consumed only when a listener takes it.
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener(position)
                true
            } else false
        }
    }

    /**
     * Empty by default, so subclasses may call super without effect.
     */
    open fun bindItem(item: T) {}
}
