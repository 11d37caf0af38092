/*
 * Listens to the AR controller and records its latest readiness. On each readiness change, it
 * passes a button updater carrying that value to the map widget's end-of-loading task handler. The
 * state, path and path-session callbacks do nothing.
 */
package com.brabevel

import com.brabevel.core.augmentedreality.ARController
import com.brabevel.core.augmentedreality.ARControllerState
import com.brabevel.core.augmentedreality.model.ARPath
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.pathfinding.session.PathSessionState
import java.lang.ref.WeakReference

/**
 * ArControllerListener
 * <p/>
 * listener of the Augmented Reality Controller that keeps its readiness
 * and updates the AR button of the map widget when the readiness changes.
 */

class ArControllerListener : ARController.Listener {

    /**
     * Held weakly so this listener does not keep the widget alive. Once the widget is collected,
     * readiness is still stored, but no update is queued.
     */
    val fragmentRef: WeakReference<PTRMapWidgetFragment>
    var isArReady: Boolean = false
        private set

    constructor(mapWidget: PTRMapWidgetFragment) {
        fragmentRef = WeakReference(mapWidget)
    }

    override fun onARControllerChangedState(state: ARControllerState?) {

    }

    override fun onARControllerChangedReadyState(ready: Boolean) {
        isArReady = ready
        val fragment = fragmentRef.get()
        if (fragment != null) {
            fragment.mapDidEndLoadingTaskHandler.handle(
                ArButtonUpdater(
                    fragment,
                    ready,
                    this
                )
            )
        }
    }

    override fun onARControllerUpdatedPath(path: ARPath?) {

    }

    override fun onARControllerUpdatedPathSessionState(state: PathSessionState?) {

    }
}
