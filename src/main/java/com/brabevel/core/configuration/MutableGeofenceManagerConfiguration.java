/*
 * Adds write access to the geofence settings section. Each public setter passes its argument,
 * unchanged and unchecked, to one inherited typed setter (setString, setBoolean, setFloat or
 * setInteger) under a fixed camel-case key, so the call type must match the type that key is read
 * back as. Instances act on the same CppSharedPtr section handle as the read-only parent. The
 * protected constructor limits creation to this package and subclasses. One alias setter writes
 * the same key as a primary setter, so whichever of the two is called last decides the stored
 * value.
 */
package com.brabevel.core.configuration;

import androidx.annotation.NonNull;

import com.brabevel.core.util.CppSharedPtr;

public class MutableGeofenceManagerConfiguration extends GeofenceManagerConfiguration {
    // region - Constructors

    protected MutableGeofenceManagerConfiguration(CppSharedPtr cppConfigurationSection) {
        // The section handle goes straight to the parent, and every setter below acts on that
        // shared section rather than on any field of this class.
        super(cppConfigurationSection);
    }

    // endregion - Constructors

    // region - Setters

    public void setWelcomePushMessage(@NonNull String value) {
        // @NonNull is only an annotation; no null check is made here before the string is passed
        // on under welcomePushMessage.
        setString("welcomePushMessage", value);
    }

    public void setExitPushMessage(@NonNull String value) {
        setString("exitPushMessage", value);
    }

    public void setShouldNotifyEnterExit(boolean value) {
        setBoolean("shouldNotifyEnterExit", value);
    }

    public void setRegionTimeoutInterval(float value) {
        // Float settings are passed on without range checks, so a negative, zero or NaN interval
        // reaches the section as given.
        setFloat("regionTimeoutInterval", value);
    }

    public void setIsPoiTriggersEnabled(boolean value) {
        setBoolean("isPoiTriggersEnabled", value);
    }

    public void setIsGpsGeofencingEnabled(boolean value) {
        setBoolean("isGpsGeofencingEnabled", value);
    }

    public void setIsGpsGeofencingNativeOnlyIos(boolean value) {
        // The Ios and Android variants are separate keys, so setting one leaves the other
        // untouched.
        setBoolean("isGpsGeofencingNativeOnlyIos", value);
    }

    public void setIsGpsGeofencingNativeOnlyAndroid(boolean value) {
        setBoolean("isGpsGeofencingNativeOnlyAndroid", value);
    }

    public void setGeofenceWindowDurationInSeconds(float value) {
        setFloat("geofenceWindowDurationInSeconds", value);
    }

    public void setCheckTriggerDistanceThresholdInMeters(float value) {
        setFloat("checkTriggerDistanceThresholdInMeters", value);
    }

    public void setSignificantGPSChangeThresholdInMeters(float value) {
        setFloat("significantGPSChangeThresholdInMeters", value);
    }

    public void setScanPeriodForeground(int value) {
        // The foreground and background scan periods use four distinct integer keys, so changing
        // the foreground pair does not alter the background pair.
        setInteger("scanPeriodForeground", value);
    }

    public void setBetweenScanPeriodForeground(int value) {
        setInteger("betweenScanPeriodForeground", value);
    }

    public void setScanPeriodBackground(int value) {
        setInteger("scanPeriodBackground", value);
    }

    public void setBetweenScanPeriodBackground(int value) {
        setInteger("betweenScanPeriodBackground", value);
    }

    public void setGeofenceDistanceToleranceForEnter(float value) {
        setFloat("geofenceDistanceToleranceForEnter", value);
    }

    public void setGeofenceDistanceToleranceForExit(float value) {
        setFloat("geofenceDistanceToleranceForExit", value);
    }

    public void setGeofenceRecheckingPeriodInSeconds(float value) {
        setFloat("geofenceRecheckingPeriodInSeconds", value);
    }

    public void setGeofenceIgnorePeriodSinceLastTriggerInSeconds(float value) {
        setFloat("geofenceIgnorePeriodSinceLastTriggerInSeconds", value);
    }

    public void setLocationWorstAccuracyAccepted(float value) {
        setFloat("locationWorstAccuracyAccepted", value);
    }

    public void setLocationGoodEnoughAccuracyAccepted(float value) {
        setFloat("locationGoodEnoughAccuracyAccepted", value);
    }

    public void setGeofencesToRegisterMaxDistanceInMeters(float value) {
        setFloat("geofencesToRegisterMaxDistanceInMeters", value);
    }

    public void setBeaconGeofencesToRegisterMaxCountIos(int value) {
        setInteger("beaconGeofencesToRegisterMaxCountIos", value);
    }

    public void setGeofencesToRegisterMaxCountIos(int value) {
        // Each platform's count is its own integer key, and no upper or lower bound is applied
        // before storing.
        setInteger("geofencesToRegisterMaxCountIos", value);
    }

    public void setGeofencesToRegisterMaxCountAndroid(int value) {
        setInteger("geofencesToRegisterMaxCountAndroid", value);
    }

    public void setShouldUploadGeofenceStateUpdates(boolean value) {
        setBoolean("shouldUploadGeofenceStateUpdates", value);
    }

    // endregion - Setters

    // region - Alias Setters

    public void setCheckTriggerDistanceThresholdInMetres(float value) {
        // Alias with the Metres spelling that writes the exact key used by
        // setCheckTriggerDistanceThresholdInMeters, so both change one entry; calling the Meters
        // form with 50 and then this one with 75 leaves 75.
        setFloat("checkTriggerDistanceThresholdInMeters", value);
    }

    // endregion
}
