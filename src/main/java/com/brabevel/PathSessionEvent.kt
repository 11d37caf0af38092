/*
 * Listener action that announces a session in its Init state; only path-update listeners receive
 * it, and other listener types are skipped.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.PathUpdatesEventsListener
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.pathfinding.session.PathSessionState

internal class PathSessionEvent(private val session: PathSession) : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        if (listener is PathUpdatesEventsListener) listener.onPathSession(session, PathSessionState.Init)
    }
}
