/*
 * Listener action that forwards a session together with the given state to path-update listeners
 * and ignores every other listener passed in.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.PathUpdatesEventsListener
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.pathfinding.session.PathSessionState

internal class PathStateEvent(private val session: PathSession, private val state: PathSessionState) : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        if (listener is PathUpdatesEventsListener) listener.onPathSession(session, state)
    }
}
