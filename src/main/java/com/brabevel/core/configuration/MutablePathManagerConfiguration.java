/*
 * Write-side counterpart of PathManagerConfiguration: each setter passes its value to the
 * inherited setFloat or setInteger under the same key the parent's getter reads, so a value set
 * here is what that getter looks up. The alias setters reuse those keys, giving several names for
 * one entry.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class MutablePathManagerConfiguration extends PathManagerConfiguration {
    // region - Constructors

    protected MutablePathManagerConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    // endregion - Constructors

    // region - Setters

    public void setArrivalThresholdInMetres(float value) {
        setFloat("arrivalThresholdInMetres", value);
    }

    public void setPathCalculationFailureToleranceInSeconds(float value) {
        setFloat("pathCalculationFailureToleranceInSeconds", value);
    }

    public void setPathfindingPeriodInSeconds(float value) {
        setFloat("pathfindingPeriodInSeconds", value);
    }

    public void setClosestPathCalculationLimit(int value) {
        // Stored through setInteger, matching the parent's getInteger read of this key, so the
        // call type must not change.
        setInteger("closestPathCalculationLimit", value);
    }

    public void setDirectionsUpdateIntervalInSeconds(float value) {
        setFloat("directionsUpdateIntervalInSeconds", value);
    }

    public void setAllowedHeadingChangeWithoutDirectionUpdate(float value) {
        setFloat("allowedHeadingChangeWithoutDirectionUpdate", value);
    }

    // endregion - Setters

    // region - Alias Setters

    public void setArrivalThresholdInMeters(float value) {
        // This Meters spelling and the short form below both write arrivalThresholdInMetres, the
        // key getArrivalThresholdInMetres reads, so all three setters change one value.
        setFloat("arrivalThresholdInMetres", value);
    }

    public void setArrivalThreshold(float value) {
        setFloat("arrivalThresholdInMetres", value);
    }

    public void setPathCalculationFailureTolerance(float value) {
        setFloat("pathCalculationFailureToleranceInSeconds", value);
    }

    public void setPathfindingPeriod(float value) {
        setFloat("pathfindingPeriodInSeconds", value);
    }

    // endregion - Alias Setters
}
