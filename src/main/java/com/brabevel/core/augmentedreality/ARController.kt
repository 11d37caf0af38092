/*
 * Interface to the native augmented reality controller: callers ask whether the device supports AR
 * and subscribe Listener objects, which are called back when the state, the readiness, the path or
 * the path session state changes.
 */
package com.brabevel.core.augmentedreality

import com.brabevel.core.augmentedreality.model.ARPath
import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.pathfinding.session.PathSessionState
import com.brabevel.core.util.JniAccess

/**
 * Augmented reality as the native core runs it: its state, its readiness and the path it shows.
 */
interface ARController : Advertiser<ARController.Listener> {

    /**
     * Whether this device can run augmented reality.
     */
    fun isARSupported(): Boolean

    /**
     * Every state and path argument is nullable, so implementations must handle null.
     */
    @JniAccess
    interface Listener : PTRListener {
        fun onARControllerChangedState(state: ARControllerState?)

        fun onARControllerChangedReadyState(ready: Boolean)

        fun onARControllerUpdatedPath(path: ARPath?)

        fun onARControllerUpdatedPathSessionState(state: PathSessionState?)
    }
}
