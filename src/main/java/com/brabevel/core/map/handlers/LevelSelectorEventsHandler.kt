/*
 * Sends level selector events to the map widget. Both callbacks run through the widget's
 * mapDidEndLoadingTaskHandler and then touch views on the UI thread. A tap expands the selector. A
 * pick switches the map level, notifies the tracking controller and listeners, then collapses the
 * selector. The fragment is held weakly, so events that arrive after it is collected are dropped.
 */
package com.brabevel.core.map.handlers

import java.lang.ref.WeakReference

import com.brabevel.MapTrackingController
import com.brabevel.core.map.models.events_listeners.LevelSelectorEventListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.level_selector.LevelSelectorView

open class LevelSelectorEventsHandler(mapWidgetFragment: PTRMapWidgetFragment) : LevelSelectorEventListener {
    private val fragmentRef = WeakReference(mapWidgetFragment)

    override fun onLevelSelectorClicked(levelSelectorView: LevelSelectorView) {
        val fragment = fragmentRef.get() ?: return
        fragment.mapDidEndLoadingTaskHandler.handle {
            fragment.executor.runOnUiThread {
                levelSelectorView.expandSelections()
            }
        }
    }

    override fun onLevelSelected(levelSelectorView: LevelSelectorView, levelViewModel: LevelViewModel) {
        val fragment = fragmentRef.get() ?: return
        fragment.mapDidEndLoadingTaskHandler.handle {
            fragment.executor.runOnUiThread {
                // The level changes when the pick differs from the selector's current level or
                // from the fragment's level. For example, picking the level that is already shown
                // skips straight to collapsing.
                if (levelViewModel.level != levelSelectorView.selectedLevelModel?.level || fragment.level != levelViewModel.level) {
                    val trackingWorker: MapTrackingController? = fragment.mapFragment?.trackingModeWorker
                    if (trackingWorker != null) {
                        trackingWorker.advertiseLevelChange()
                    }
                    fragment.mapFragment?.setLevel(levelViewModel.level, false)

                    // Only listeners that implement MapEventsListener are told. The safe cast
                    // skips all others.
                    fragment.advertise { ptrListener ->
                        (ptrListener as? MapEventsListener)
                                ?.mapDidChangeLevel(fragment.mapFragment!!, levelViewModel.level, false)
                    }
                }
                // Runs whether or not the level changed.
                levelSelectorView.collapseSelections()
            }
        }
    }
}
