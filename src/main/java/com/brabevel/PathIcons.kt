/*
 * Maps a path step's direction, and for portals the node type used, to a drawable resource id. It
 * picks the white variant when white is true and a blue or plain icon otherwise. Most unlisted
 * combinations fall back to the walk icon, which has no white variant, so white has no effect in
 * those cases.
 */
package com.brabevel

import com.brabevel.core.R
import com.brabevel.core.pathfinding.model.NodeType
import com.brabevel.core.pathfinding.model.PathDirectionType

fun getDirectionIcon(directionType: PathDirectionType, nodeType: NodeType, white: Boolean): Int = when (directionType) {
    PathDirectionType.TurnLeft -> if (white) R.drawable.ic_hard_left_solid_white else R.drawable.ic_arrow_left_blue
    PathDirectionType.TurnRight -> if (white) R.drawable.ic_hard_right_solid_white else R.drawable.ic_arrow_right_blue
    PathDirectionType.RotateBack -> if (white) R.drawable.ic_rotate_back_solid_white else R.drawable.ic_arrow_rotate_back_blue
    PathDirectionType.RotateLeft -> if (white) R.drawable.ic_rotate_left_solid_white else R.drawable.ic_arrow_rotate_left_blue
    PathDirectionType.RotateRight -> if (white) R.drawable.ic_rotate_right_solid_white else R.drawable.ic_arrow_rotate_right_blue
    // Slight turns reuse the hard-turn icons when white but have their own curved arrows
    // otherwise, so the two outputs differ in shape.
    PathDirectionType.TurnSlightlyLeft -> if (white) R.drawable.ic_hard_left_solid_white else R.drawable.ic_arrow_curved_left_blue
    PathDirectionType.TurnSlightlyRight -> if (white) R.drawable.ic_hard_right_solid_white else R.drawable.ic_arrow_curved_right_blue
    // On the same level, lifts, travelators and escalators share the lift icon, and other node
    // types get follow-the-line instead of walk.
    PathDirectionType.SameLevelPortal -> when (nodeType) {
        NodeType.AngularStairs,
        NodeType.ServiceStairs,
        NodeType.RotationalStairs -> if (white) R.drawable.ic_stairs_white else R.drawable.ic_stairs
        NodeType.Lift,
        NodeType.ServiceLift,
        NodeType.SkewedLift,
        NodeType.Travelator,
        NodeType.Escalator -> if (white) R.drawable.ic_lift_white else R.drawable.ic_lift
        else -> if (white) R.drawable.ic_follow_the_line_white else R.drawable.ic_follow_the_line
    }
    // For example, UpwardPortal with Ramp and white true gives ic_ramp_up_white, while Travelator
    // is not listed here and gives walk regardless of white.
    PathDirectionType.UpwardPortal -> when (nodeType) {
        NodeType.AngularStairs,
        NodeType.ServiceStairs,
        NodeType.RotationalStairs -> if (white) R.drawable.ic_stairs_up_white else R.drawable.ic_stairs_up
        NodeType.Lift,
        NodeType.ServiceLift,
        NodeType.SkewedLift -> if (white) R.drawable.ic_lift_up_white else R.drawable.ic_lift_up
        NodeType.Escalator -> if (white) R.drawable.ic_escalator_up_white else R.drawable.ic_escalator_up
        NodeType.Ramp -> if (white) R.drawable.ic_ramp_up_white else R.drawable.ic_ramp_up
        else -> R.drawable.walk
    }
    PathDirectionType.DownwardPortal -> when (nodeType) {
        NodeType.AngularStairs,
        NodeType.ServiceStairs,
        NodeType.RotationalStairs -> if (white) R.drawable.ic_stairs_down_white else R.drawable.ic_stairs_down
        NodeType.Lift,
        NodeType.ServiceLift,
        NodeType.SkewedLift -> if (white) R.drawable.ic_lift_down_white else R.drawable.ic_lift_down
        // The downward escalator has a single icon, so white is ignored here.
        NodeType.Escalator -> R.drawable.ic_escalator_down
        NodeType.Ramp -> if (white) R.drawable.ic_ramp_down_white else R.drawable.ic_ramp_down
        else -> R.drawable.walk
    }
    PathDirectionType.InterBuildingPortal -> if (white) R.drawable.ic_shuttle_station_white else R.drawable.ic_shuttle_station
    PathDirectionType.Destination -> if (white) R.drawable.ic_destination_flag_white else R.drawable.ic_destination_flag_blue
    else -> R.drawable.walk
}
