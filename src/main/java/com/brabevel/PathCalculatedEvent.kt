/*
 * Listener action that delivers a calculated path for a session to path-update listeners and skips
 * every other listener type.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.PathUpdatesEventsListener
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession

internal class PathCalculatedEvent(private val session: PathSession, private val path: Path) : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        if (listener is PathUpdatesEventsListener) listener.onPathSession(session, path)
    }
}
