/*
 * Maps node type strings to NodeType values through a fixed table. Matching is exact, so any
 * casing or spacing variant of a listed string, like any unlisted string, falls back to Unknown.
 */
package com.brabevel.core.pathfinding.model

class GraphNodeConverter {

    companion object {
        @JvmStatic
        fun convertNodeToUsableType(type: String): NodeType {
            // Both "angular-stairs-node" and "stairs-node" map to AngularStairs. No string maps to
            // Regular, Rotation or Turn, so those kinds never come from this converter.
            return when (type) {
                "train-node" -> NodeType.Train
                "border-control-node" -> NodeType.BorderControl
                "escalator-node" -> NodeType.Escalator
                "ramp-node" -> NodeType.Ramp
                "angular-stairs-node", "stairs-node" -> NodeType.AngularStairs
                "steps-node" -> NodeType.Steps
                "shuttle-node" -> NodeType.Shuttle
                "service-lift-node" -> NodeType.ServiceLift
                "security-control-node" -> NodeType.SecurityControl
                "metro-node" -> NodeType.Metro
                "travelator-node" -> NodeType.Travelator
                "lift-node" -> NodeType.Lift
                "skewed-lift-node" -> NodeType.SkewedLift
                "rotational-stairs-node" -> NodeType.RotationalStairs
                "bridge-node" -> NodeType.Bridge
                "service-stairs-node" -> NodeType.ServiceStairs
                else -> NodeType.Unknown
            }
        }

    }
}
