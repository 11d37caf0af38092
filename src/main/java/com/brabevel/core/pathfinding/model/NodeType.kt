/*
 * Enumerates node kinds, each with an integer code, and finds a kind from its code for both Kotlin
 * and native callers.
 */
package com.brabevel.core.pathfinding.model

import com.brabevel.core.util.JniAccess

@JniAccess
enum class NodeType(val type: Int) {
    Unknown(-1),
    Regular(0),
    Rotation(1),
    Turn(2),
    Lift(3),
    Escalator(4),
    Travelator(5),
    AngularStairs(6),
    RotationalStairs(7),
    ServiceLift(8),
    SkewedLift(9),
    SecurityControl(10),
    BorderControl(11),
    Ramp(12),
    Steps(13),
    ServiceStairs(14),
    Train(15),
    Shuttle(16),
    Metro(17),
    Bridge(18);

    @JniAccess
    companion object {
        /**
         * This is built once from all entries, keyed by code. Every code is distinct, so no entry
         * is overwritten.
         */
        private var map: Map<Int, NodeType> = values().associateBy { it.type }

        @JvmStatic
        @JniAccess
        fun valueOf(nodeType: Int): NodeType? {
            // Returns null for an unlisted code such as 19, while -1 gives Unknown rather than
            // null.
            return map[nodeType]

        }
    }

}
