/*
 * Write-side counterpart of PositionManagerConfiguration: each setter passes its value to the
 * inherited setBoolean, setFloat or setInteger under the key the parent's matching getter reads,
 * on the section handle given to the protected constructor. Some keys the parent reads, such as
 * isBackgroundPositioningEnabled, sensorSamplingPeriodInSeconds and gpsDistanceFilter, have no
 * setter here and can only be read through this class. Both alias setters write
 * isGpsTrackingEnabledInForeground.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class MutablePositionManagerConfiguration extends PositionManagerConfiguration {
    // region - Constructors

    protected MutablePositionManagerConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    // endregion - Constructors

    // region - Setters

    public void setIsCoreBluetoothEnabled(boolean value) {
        setBoolean("isCoreBluetoothEnabled", value);
    }

    public void setIsCoreLocationEnabled(boolean value) {
        setBoolean("isCoreLocationEnabled", value);
    }

    public void setThresholdForFadingPositionInSeconds(float value) {
        setFloat("thresholdForFadingPositionInSeconds", value);
    }

    public void setThresholdForLosingPositionInSeconds(float value) {
        setFloat("thresholdForLosingPositionInSeconds", value);
    }

    public void setThresholdForInvalidatingPosition(float value) {
        setFloat("thresholdForInvalidatingPosition", value);
    }

    public void setIsGpsTrackingEnabledInForeground(boolean value) {
        setBoolean("isGpsTrackingEnabledInForeground", value);
    }

    public void setIsGpsTrackingEnabledInBackground(boolean value) {
        setBoolean("isGpsTrackingEnabledInBackground", value);
    }

    public void setShouldRestartBleWhenCorrupted(boolean value) {
        setBoolean("shouldRestartBleWhenCorrupted", value);
    }

    public void setIsFusionEnabled(boolean value) {
        setBoolean("isFusionEnabled", value);
    }

    public void setHeadingOffset(float value) {
        // headingOffset is passed on as any float, with no wrapping into a fixed angle range here.
        setFloat("headingOffset", value);
    }

    public void setBeaconPowerLevel(int value) {
        setInteger("beaconPowerLevel", value);
    }

    public void setBeaconSilenceTimeInSeconds(float value) {
        setFloat("beaconSilenceTimeInSeconds", value);
    }

    public void setGpsSilenceTimeInSeconds(float value) {
        setFloat("gpsSilenceTimeInSeconds", value);
    }

    public void setGpsAccuracyModeInForeground(int value) {
        // The accuracy modes and activityType are plain ints passed through as given; no set of
        // allowed values is checked here.
        setInteger("gpsAccuracyModeInForeground", value);
    }

    public void setGpsAccuracyModeInBackground(int value) {
        setInteger("gpsAccuracyModeInBackground", value);
    }

    public void setActivityType(int value) {
        setInteger("activityType", value);
    }

    public void setGpsUpdateIntervalInSecondsInForeground(float value) {
        // Foreground and background interval keys are independent, and each must be set
        // separately.
        setFloat("gpsUpdateIntervalInSecondsInForeground", value);
    }

    public void setGpsUpdateIntervalInSecondsInBackground(float value) {
        setFloat("gpsUpdateIntervalInSecondsInBackground", value);
    }

    public void setGpsFastestUpdateIntervalInSecondsInForeground(float value) {
        setFloat("gpsFastestUpdateIntervalInSecondsInForeground", value);
    }

    public void setGpsFastestUpdateIntervalInSecondsInBackground(float value) {
        setFloat("gpsFastestUpdateIntervalInSecondsInBackground", value);
    }

    public void setShouldAllowLandscapeDeviceOrientations(boolean value) {
        setBoolean("shouldAllowLandscapeDeviceOrientations", value);
    }

    // endregion - Setters

    // region - Alias Setters

    public void setIsGpsTrackingEnabled(boolean value) { setBoolean("isGpsTrackingEnabledInForeground", value); }

    /**
     * Like setIsGpsTrackingEnabled above, this alias writes only the foreground key. Calling it
     * with false leaves isGpsTrackingEnabledInBackground at whatever it held before.
     */
    public void setIsGpsEnabled(boolean value) { setBoolean("isGpsTrackingEnabledInForeground", value); }

    // endregion - Alias setters
}
