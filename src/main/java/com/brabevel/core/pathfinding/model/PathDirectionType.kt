/*
 * Enumerates step kinds: straight, turns and rotations by size, portals by whether they change
 * level or building, and the final arrival.
 */
package com.brabevel.core.pathfinding.model

/**
 * What the user does at one step of a path.
 */
enum class PathDirectionType {
    Straight,
    TurnLeft,
    TurnRight,
    TurnSlightlyLeft,
    TurnSlightlyRight,
    RotateLeft,
    RotateRight,
    RotateBack,
    SameLevelPortal,
    UpwardPortal,
    DownwardPortal,
    InterBuildingPortal,
    Destination
}
