/*
 * Builds a lookup table indexed by CameraRequestType ordinal that gives Ease, Tracking, Move and
 * Animate the values 1 to 4, while constants not listed keep 0.
 */
package com.brabevel;

import com.brabevel.core.map.models.CameraRequestType;

/**
 * Maps CameraRequestType ordinals to switch case indices.
 */
public abstract class CameraRequestTypeSwitchMap {
    public static final int[] $SwitchMap$com$brabevel$core$map$models$CameraRequestType;

    static {
        // Sizing by values().length makes every ordinal a valid index.
        int[] mapping = new int[CameraRequestType.values().length];
        mapping[CameraRequestType.Ease.ordinal()] = 1;
        mapping[CameraRequestType.Tracking.ordinal()] = 2;
        mapping[CameraRequestType.Move.ordinal()] = 3;
        mapping[CameraRequestType.Animate.ordinal()] = 4;
        $SwitchMap$com$brabevel$core$map$models$CameraRequestType = mapping;
    }
}
