/*
 * Enumerates the states delivered through PathSessionListener.onPathSessionUpdatedState.
 */
package com.brabevel.core.pathfinding.session

/**
 * Init: the session has its first path. Active: the path is updated as the user moves. Arrived,
 * Failed and Aborted end the session.
 */
enum class PathSessionState {
    Init, Active, Arrived, Failed, Aborted
}
