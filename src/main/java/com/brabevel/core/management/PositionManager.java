package com.brabevel.core.management;

import androidx.annotation.NonNull;

import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.DisplayBeacon;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.positioning.model.PositioningTypes;
import com.brabevel.core.util.JniAccess;

import java.util.List;

/**
 * Provides access to the current position calculation results and interfaces for adding positioning listeners.
 */
@JniAccess
public interface PositionManager extends Advertiser<PositionManager.Listener> {

    /**
     * @return
     *  The current calculated position.
     *
     * For filtered location, see {@link #getLastValidCalculatedLocation()}.
     */
    CalculatedLocation getCurrentCalculatedLocation();

    /**
     * @return
     *  The last valid calculated position.
     *
     * See also {@link #getCurrentCalculatedLocation()}.
     */
    CalculatedLocation getLastValidCalculatedLocation();

    /**
     * @return
     *  The state of the Positioning Service
     *
     * See {@link com.brabevel.core.positioning.model.PositioningTypes.PositioningServiceState} for possible values
     */
    PositioningTypes.PositioningServiceState getState();

    /**
     * This is not a PTRListener and not the type this Advertiser takes, so it cannot be added
     * through the inherited listener methods.
     */
    @JniAccess
    interface DebugListener {
        /**
         * Receives the list of beacons chosen for a calculation.
         */
        void onChosenBeacons(List<DisplayBeacon> chosenBeacons);
        /**
         * Receives the location before any filtering applied to the calculated results.
         */
        void onRawLocationCalculated(Location rawLocation);
    }

    @JniAccess
    interface Listener extends PTRListener {
        /**
         * Called when the state of the positioning service changes
         *
         * @param newState
         *      The new positioning service state;
         *      See {@link com.brabevel.core.positioning.model.PositioningTypes.PositioningServiceState} for possible values
         */
        void onPositionManagerPositioningServiceStateChangedTo(PositioningTypes.PositioningServiceState newState);
        /**
         * Called when a position is calculated.
         *
         * @param location {@link CalculatedLocation} : the calculated location.
         */
        void onPositionManagerCalculatedLocation(CalculatedLocation location);

        /**
         * Called when a new position is calculated at a different level.
         *
         * @param newLevel
         *      New calculated Level
         */
        void onPositionManagerDetectedPositionLevelChange(@NonNull Level newLevel);

        /**
         * Called when the position is lost.
         */
        void onPositionManagerPositionIsLost();

        /**
         * Called when the position is fading.
         */
        void onPositionManagerPositionIsFading();
    }


}
