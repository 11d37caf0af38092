/*
 * Declares the two native callbacks of a path session, one for each recalculated Path and one for
 * each state change; implementers override only the ones they need.
 */
package com.brabevel.core.pathfinding.session

import com.brabevel.core.management.PTRListener
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.util.JniAccess

/**
 * Called by the native core while a [PathSession] runs. Both callbacks do nothing by default.
 */
@JniAccess
interface PathSessionListener : PTRListener {

    fun onPathSessionCalculatedPath(pathSession: PathSession, calculatedPath: Path) {}

    fun onPathSessionUpdatedState(pathSession: PathSession, sessionState: PathSessionState) {}
}
