/*
 * Read-only view of the path manager settings section: each getter asks the inherited getFloat or
 * getInteger for one fixed key on the section handle given to the protected constructor. The key
 * strings must match those used by MutablePathManagerConfiguration's setters exactly, including
 * the Metres spelling. The alias getters read the same keys as the primary getters, so they always
 * return the same value.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class PathManagerConfiguration extends ConfigurationSection {
    // region - Constructors

    protected PathManagerConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    // endregion - Constructors

    // region - Getters

    public float getArrivalThresholdInMetres() {
        return getFloat("arrivalThresholdInMetres");
    }

    public float getPathCalculationFailureToleranceInSeconds() {
        return getFloat("pathCalculationFailureToleranceInSeconds");
    }

    public float getPathfindingPeriodInSeconds() {
        return getFloat("pathfindingPeriodInSeconds");
    }

    public int getClosestPathCalculationLimit() {
        return getInteger("closestPathCalculationLimit");
    }

    public float getDirectionsUpdateIntervalInSeconds() {
        return getFloat("directionsUpdateIntervalInSeconds");
    }

    public float getAllowedHeadingChangeWithoutDirectionUpdate() {
        return getFloat("allowedHeadingChangeWithoutDirectionUpdate");
    }

    // endregion

    // region - Alias Getters

    public float getArrivalThresholdInMeters() {
        return getFloat("arrivalThresholdInMetres");
    }

    public float getArrivalThreshold() {
        // getArrivalThresholdInMeters and this short form both read arrivalThresholdInMetres;
        // there is no separate Meters key.
        return getFloat("arrivalThresholdInMetres");
    }

    public float getPathCalculationFailureTolerance() {
        return getFloat("pathCalculationFailureToleranceInSeconds");
    }

    public float getPathfindingPeriod() {
        return getFloat("pathfindingPeriodInSeconds");
    }

    // endregion - Alias Getters
}
