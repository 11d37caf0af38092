/*
 * Declares a manager that reports an integer app state and tells its listeners about changes,
 * giving each listener both the new and the previous state.
 */
package com.brabevel.core.management;

import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.interfaces.PointrManager;
import com.brabevel.core.util.JniAccess;

public interface AppStateManager extends PointrManager, Advertiser<AppStateManager.Listener> {

    /**
     * Returns the current App state.
     */
    int getAppState();

    @JniAccess
    interface Listener extends PTRListener {
        void onAppStateManagerChangeState (int newState, int oldState);
    }
}
