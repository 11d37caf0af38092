/*
 * Read-only view of the positioning settings section. Each getter asks the inherited getBoolean,
 * getFloat or getInteger for one fixed key on the section handle given to the protected
 * constructor, and its type must match the type the key was written with.
 * MutablePositionManagerConfiguration writes most of these keys. isBackgroundPositioningEnabled,
 * sensorSamplingPeriodInSeconds, gpsDistanceFilter and the two outdoor keys have no setter there.
 * The alias getters read keys shared with primary getters.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class PositionManagerConfiguration extends ConfigurationSection {
    // region - Constructors

    protected PositionManagerConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    // endregion - Constructors

    // region - Getters

    public boolean getIsCoreBluetoothEnabled() {
        return getBoolean("isCoreBluetoothEnabled");
    }

    public boolean getIsCoreLocationEnabled() {
        return getBoolean("isCoreLocationEnabled");
    }

    public float getThresholdForFadingPositionInSeconds() {
        // The fading and losing thresholds are separate keys, and no ordering between them is
        // enforced here.
        return getFloat("thresholdForFadingPositionInSeconds");
    }

    public float getThresholdForLosingPositionInSeconds() {
        return getFloat("thresholdForLosingPositionInSeconds");
    }

    public float getThresholdForInvalidatingPosition() {
        return getFloat("thresholdForInvalidatingPosition");
    }

    public boolean getIsBackgroundPositioningEnabled() {
        // The alias getShouldEnablePositioningInBackground reads this same key, so both return the
        // same value.
        return getBoolean("isBackgroundPositioningEnabled");
    }

    public boolean getIsGpsTrackingEnabledInForeground() {
        // getIsGpsTrackingEnabled and getIsGpsEnabled read this same foreground key; none of them
        // consults isGpsTrackingEnabledInBackground.
        return getBoolean("isGpsTrackingEnabledInForeground");
    }

    public boolean getIsGpsTrackingEnabledInBackground() {
        return getBoolean("isGpsTrackingEnabledInBackground");
    }

    public boolean getShouldRestartBleWhenCorrupted() {
        return getBoolean("shouldRestartBleWhenCorrupted");
    }

    public boolean getIsFusionEnabled() {
        return getBoolean("isFusionEnabled");
    }

    public float getHeadingOffset() {
        return getFloat("headingOffset");
    }

    public int getBeaconPowerLevel() {
        return getInteger("beaconPowerLevel");
    }

    public float getBeaconSilenceTimeInSeconds() {
        return getFloat("beaconSilenceTimeInSeconds");
    }

    public float getGpsSilenceTimeInSeconds() {
        return getFloat("gpsSilenceTimeInSeconds");
    }

    public float getSensorSamplingPeriodInSeconds() {
        return getFloat("sensorSamplingPeriodInSeconds");
    }

    public int getGpsAccuracyModeInForeground() {
        // Returned as a raw int; the meaning of each mode number is not mapped here.
        return getInteger("gpsAccuracyModeInForeground");
    }

    public int getGpsAccuracyModeInBackground() {
        return getInteger("gpsAccuracyModeInBackground");
    }

    public int getActivityType() {
        return getInteger("activityType");
    }

    public float getGpsUpdateIntervalInSecondsInForeground() {
        return getFloat("gpsUpdateIntervalInSecondsInForeground");
    }

    public float getGpsUpdateIntervalInSecondsInBackground() {
        return getFloat("gpsUpdateIntervalInSecondsInBackground");
    }

    public float getGpsFastestUpdateIntervalInSecondsInForeground() {
        return getFloat("gpsFastestUpdateIntervalInSecondsInForeground");
    }

    public float getGpsFastestUpdateIntervalInSecondsInBackground() {
        return getFloat("gpsFastestUpdateIntervalInSecondsInBackground");
    }

    public float getGpsDistanceFilter() {
        return getFloat("gpsDistanceFilter");
    }

    public boolean getShouldAllowLandscapeDeviceOrientations() {
        return getBoolean("shouldAllowLandscapeDeviceOrientations");
    }

    public int getOutdoorFacilityInternalIdentifier() {
        // The identifier and the level index below are read as plain ints with no conversion.
        return getInteger("outdoorFacilityInternalIdentifier");
    }

    public int getOutdoorLevelIndex() {
        return getInteger("outdoorLevelIndex");
    }

    // endregion - Getters

    // region - Alias Getters

    public boolean getShouldEnablePositioningInBackground() {
        return getBoolean("isBackgroundPositioningEnabled");
    }

    public boolean getIsGpsTrackingEnabled() {
        // Reads the foreground key only, so with foreground false and background true this returns
        // false.
        return getBoolean("isGpsTrackingEnabledInForeground");
    }

    public boolean getIsGpsEnabled() {
        return getBoolean("isGpsTrackingEnabledInForeground");
    }

    // endregion - Alias Getters
}
