package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.management.PTRListener
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.pathfinding.session.PathSessionState

/**
 * Told about the path session shown on the map.
 */
interface PathUpdatesEventsListener : PTRListener {

    /** The session calculated a new path. */
    fun onPathSession(pathSession: PathSession, calculatedPath: Path) {}

    /** The session changed its state. */
    fun onPathSession(pathSession: PathSession, state: PathSessionState) {}
}
