/*
 * Lists the three routing modes that PathManager.setCurrentMode switches between.
 */
package com.brabevel.core.pathfinding

/**
 * How paths are chosen. DEFAULT takes the shortest path, EASY avoids stairs where it can, and
 * ACCESSIBLE uses only step-free portals.
 */
enum class PathFindingMode {
    DEFAULT, EASY, ACCESSIBLE
}
