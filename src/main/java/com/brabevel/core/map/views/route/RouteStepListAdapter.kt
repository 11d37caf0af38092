/*
 * Gives BaseRecyclerViewAdapter a single holder type that inflates the route step row and fills it
 * from a RouteStepItemViewModel. Click and long-click handling come from the base holder.
 */
package com.brabevel.core.map.views.route

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brabevel.core.R
import com.brabevel.core.map.helpers.extensions.inflate
import com.brabevel.core.map.viewmodels.route.RouteStepItemViewModel
import com.brabevel.core.map.views.helper_views.BaseRecyclerViewAdapter
import com.brabevel.core.map.views.helper_views.BaseRecyclerViewHolder
import kotlin.math.roundToInt

/**
 * The steps of a route summary: direction icon, message and distance.
 */
internal class RouteStepListAdapter : BaseRecyclerViewAdapter<RouteStepItemViewModel>() {

    /**
     * viewType is ignored; every row uses the same holder.
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<RouteStepItemViewModel> =
        RouteStepViewHolder(parent)

    class RouteStepViewHolder(parent: ViewGroup) :
        BaseRecyclerViewHolder<RouteStepItemViewModel>(parent.inflate(R.layout.item_route_step)) {
        // Views are looked up once per holder, not on every bind.
        private val iconImage: ImageView = itemView.findViewById(R.id.routeStepIconImg)
        private val messageText: TextView = itemView.findViewById(R.id.routeStepMessageTv)
        private val distanceText: TextView = itemView.findViewById(R.id.routeStepDistanceTv)

        override fun bindItem(item: RouteStepItemViewModel) {
            super.bindItem(item)
            iconImage.setImageResource(item.iconRes)
            messageText.text = item.message
            // Rounds to whole metres with ties going up: 12.5 gives 13 and 12.4 gives 12.
            // roundToInt throws for NaN.
            distanceText.text = "${item.distance.roundToInt()} m"
        }
    }
}
