/*
 * Builds two static lookup tables, filled once when the class initializes, that turn a NodeType or
 * PathDirectionType constant's ordinal into a small fixed case number, so callers can branch on
 * those numbers.
 */
package com.brabevel;

import com.brabevel.core.pathfinding.model.NodeType;
import com.brabevel.core.pathfinding.model.PathDirectionType;

public abstract class NodeAndDirectionSwitchMaps
{
	public static final int[] $SwitchMap$com$brabevel$core$pathfinding$model$NodeType;
	public static final int[] $SwitchMap$com$brabevel$core$pathfinding$model$PathDirectionType;

	static
	{
		// The array is sized from values(), so every ordinal is a valid index, and constants not
		// listed below keep the default 0, which matches no case. For example,
		// nodeTypes[NodeType.Lift.ordinal()] holds 4 wherever Lift sits in the enum.
		int[] nodeTypes = new int[NodeType.values ().length];
		nodeTypes[NodeType.AngularStairs.ordinal ()] = 1;
		nodeTypes[NodeType.ServiceStairs.ordinal ()] = 2;
		nodeTypes[NodeType.RotationalStairs.ordinal ()] = 3;
		nodeTypes[NodeType.Lift.ordinal ()] = 4;
		nodeTypes[NodeType.ServiceLift.ordinal ()] = 5;
		nodeTypes[NodeType.SkewedLift.ordinal ()] = 6;
		nodeTypes[NodeType.Travelator.ordinal ()] = 7;
		nodeTypes[NodeType.Escalator.ordinal ()] = 8;
		nodeTypes[NodeType.Ramp.ordinal ()] = 9;
		$SwitchMap$com$brabevel$core$pathfinding$model$NodeType = nodeTypes;
		// This table uses the same scheme with the numbers 1 to 12. The numbers follow the order
		// listed here, so reordering the enum moves the index but not the number.
		int[] directionTypes = new int[PathDirectionType.values ().length];
		directionTypes[PathDirectionType.TurnLeft.ordinal ()] = 1;
		directionTypes[PathDirectionType.TurnRight.ordinal ()] = 2;
		directionTypes[PathDirectionType.RotateBack.ordinal ()] = 3;
		directionTypes[PathDirectionType.RotateLeft.ordinal ()] = 4;
		directionTypes[PathDirectionType.RotateRight.ordinal ()] = 5;
		directionTypes[PathDirectionType.TurnSlightlyLeft.ordinal ()] = 6;
		directionTypes[PathDirectionType.TurnSlightlyRight.ordinal ()] = 7;
		directionTypes[PathDirectionType.SameLevelPortal.ordinal ()] = 8;
		directionTypes[PathDirectionType.UpwardPortal.ordinal ()] = 9;
		directionTypes[PathDirectionType.DownwardPortal.ordinal ()] = 10;
		directionTypes[PathDirectionType.InterBuildingPortal.ordinal ()] = 11;
		directionTypes[PathDirectionType.Destination.ordinal ()] = 12;
		$SwitchMap$com$brabevel$core$pathfinding$model$PathDirectionType = directionTypes;
	}
}
