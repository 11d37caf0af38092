/*
 * Int codes for geofence event kinds. IntDef lets lint check that annotated ints use only these
 * five values, and the annotation is kept only in source.
 */
package com.brabevel.core.geofence;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({
        GeofenceEventType.Enter,
        GeofenceEventType.Exit,
        GeofenceEventType.Dwell,
        GeofenceEventType.Other,
        GeofenceEventType.Unknown
})
@Retention(RetentionPolicy.SOURCE)
public @interface GeofenceEventType {
    // The only negative code; the other four run 0 through 3.
    int Unknown = -1;
    int Enter = 0;
    int Exit = 1;
    int Dwell = 2;
    int Other = 3;
}
