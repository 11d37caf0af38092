/*
 * Chooses between two teardown paths when the user closes the path-finding panel, based on whether
 * pathFindingView reports the destination reached. Both paths reach the widget fragment through a
 * weak reference and post their UI work to the main thread through its executor. Each clears the
 * path worker's session, shows search again, hides the panel, fades in the fading view and resets
 * the map parent's margins to zero. Only the in-progress path also reopens the destination POI.
 * Subclasses may override either handler.
 */
package com.brabevel.core.map.handlers

import android.view.ViewGroup
import com.brabevel.core.map.helpers.extensions.setMargins
import com.brabevel.core.map.models.events_listeners.PathFindingEventsListener
import com.brabevel.core.map.views.PTRMapWidgetFragment
import java.lang.ref.WeakReference

open class PathFindingEventsHandler(mapWidgetFragment: PTRMapWidgetFragment): PathFindingEventsListener {
    /**
     * Held weakly so this handler does not keep the fragment alive. Every method does nothing once
     * the fragment has been collected.
     */
    private val fragmentRef = WeakReference(mapWidgetFragment)

    override fun pathFindingDidTapClose() {
        fragmentRef.get()?.let { mapWidget ->
            if (mapWidget.mapWidgetBinding.pathFindingView.isDestinationReached) {
                handleDidTapCloseWhenArrived()
            } else {
                handleDidTapCloseWhileInProgress()
            }
        }
    }

    open fun handleDidTapCloseWhenArrived() {
        fragmentRef.get()?.let { mapWidget ->
            mapWidget.executor.postToMainThread {
                with(mapWidget) {
                    // The reference is read again inside the posted block, because the fragment
                    // may be gone by the time the block runs.
                    fragmentRef.get()?.mapFragment?.pathWorker?.setSession(null)
                    searchFragment?.show()
                    mapWidget.mapWidgetBinding.apply {
                        pathFindingView.hide()
                        fadingView.fadeIn()
                    }
                    (mapFragment?.mapView?.parent as ViewGroup).setMargins(0, 0, 0, 0)
                }
            }
        }
    }

    open fun handleDidTapCloseWhileInProgress() {
        fragmentRef.get()?.let { mapWidget ->
            mapWidget.executor.postToMainThread {
                with(mapWidget) {
                    fragmentRef.get()?.mapFragment?.pathWorker?.setSession(null)
                    searchFragment?.show()
                    mapWidgetBinding.pathFindingView.hide()
                    (mapFragment?.mapView?.parent as ViewGroup).setMargins(0, 0, 0, 0)
                    mapWidgetBinding.fadingView.fadeIn()
                    // Reselects the POI the route was heading to by passing its id to
                    // onPoiClicked. Nothing happens if the footer has no model or the model has no
                    // POI.
                    mapWidgetBinding.pathFindingView.binding.navigationFooterView.navigationFooterModel?.let { footerViewModel ->
                        footerViewModel.poi?.let {
                            onPoiClicked(it.id, false, true)
                        }
                    }
                }
            }
        }
    }
}
