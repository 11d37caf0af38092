/*
 * Hosts the route header and the navigation footer and drives both together: show and hide move
 * them in step, and onDestinationReached switches them to their arrival state. A tap on the
 * footer's button is forwarded to listeners as a close event. isDestinationReached records whether
 * arrival has been signalled since the last show.
 */
package com.brabevel.core.map.views.pathfinding

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.annotation.AttrRes
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.brabevel.PathFindingBinding
import com.brabevel.advertise
import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.PathFindingEventsListener
import com.brabevel.core.map.views.route.RouteHeaderView
import com.brabevel.core.util.PTRAdvertiserImpl

import java.lang.ref.WeakReference

internal class PathFindingView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0
) : CoordinatorLayout(context, attributeSet, defStyleAttr) {

    /**
     * Held weakly; if it is unset or already cleared, a footer tap is dropped silently.
     */
    internal var advertiser: WeakReference<PTRAdvertiserImpl<PTRListener>>? = null

    internal val binding = PathFindingBinding.inflate(LayoutInflater.from(context), this)

    internal var isDestinationReached: Boolean = false

    init {
        binding.navigationFooterView.setNavigationFooterListener(object: NavigationFooterView.NavigationFooterListener {
            override fun onNavigationCanceledClicked() {
                // Only listeners that implement PathFindingEventsListener receive
                // pathFindingDidTapClose; the safe cast skips the others.
                advertiser?.get()?.advertise {
                    (it as? PathFindingEventsListener)?.pathFindingDidTapClose()
                }
            }
        })
    }

    fun show(showHeader: Boolean) {

        isDestinationReached = false

        binding.apply {
            navigationFooterView.expand()
            // The footer always expands; the header appears only on request.
            if (showHeader) {
                routeHeaderView.show()
            }
        }
    }

    fun hide() {

        binding.apply {
            navigationFooterView.collapse()
            routeHeaderView.dismiss()
        }
    }

    fun onDestinationReached() {
        isDestinationReached = true
        // Takes the destination from the footer's model, so setFooterModel should have run first,
        // or the header receives null.
        binding.routeHeaderView.onDestinationReached(binding.navigationFooterView.navigationFooterModel?.poi)
        binding.navigationFooterView.onDestinationReached()
    }

    fun setHeaderModel(routeHeaderModel: RouteHeaderView.RouteHeaderModel) {
        binding.routeHeaderView.setModel(routeHeaderModel, false)
    }

    fun dismissInstant() {
        binding.routeHeaderView.dismissInstant()
    }

    fun setFooterModel(navigationFooterModel: NavigationFooterView.NavigationFooterModel) {
        binding.navigationFooterView.setModel(navigationFooterModel)
    }
}
