/*
 * Read-only view of the geofencing configuration section, with each getter forwarding a fixed
 * field name to the native typed read. Values come in four types: strings for push texts, booleans
 * for switches, floats for distances, durations and accuracies, and ints for scan periods and
 * count limits. iOS and Android entries sit side by side and are all readable here.
 */
package com.brabevel.core.configuration;

import androidx.annotation.NonNull;

import com.brabevel.core.util.CppSharedPtr;

public class GeofenceManagerConfiguration extends ConfigurationSection {
    protected GeofenceManagerConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    /**
     * NonNull is an annotation only; the text is returned as native code gives it.
     */
    @NonNull
    public String getWelcomePushMessage() {
        return getString("welcomePushMessage");
    }

    @NonNull
    public String getExitPushMessage() {
        return getString("exitPushMessage");
    }

    public boolean getShouldNotifyEnterExit() {
        return getBoolean("shouldNotifyEnterExit");
    }

    public float getRegionTimeoutInterval() {
        return getFloat("regionTimeoutInterval");
    }

    public boolean getIsPoiTriggersEnabled() {
        return getBoolean("isPoiTriggersEnabled");
    }

    public boolean getIsGpsGeofencingEnabled() {
        return getBoolean("isGpsGeofencingEnabled");
    }

    public boolean getIsGpsGeofencingNativeOnlyIos() {
        return getBoolean("isGpsGeofencingNativeOnlyIos");
    }

    public boolean getIsGpsGeofencingNativeOnlyAndroid() {
        return getBoolean("isGpsGeofencingNativeOnlyAndroid");
    }

    public float getGeofenceWindowDurationInSeconds() {
        return getFloat("geofenceWindowDurationInSeconds");
    }

    /**
     * The native double is narrowed to float, so large values keep about seven significant digits.
     */
    public float getCheckTriggerDistanceThresholdInMeters() {
        return getFloat("checkTriggerDistanceThresholdInMeters");
    }

    public float getSignificantGPSChangeThresholdInMeters() {
        return getFloat("significantGPSChangeThresholdInMeters");
    }

    /**
     * Scan and between-scan periods are plain ints; these getters state no unit and do no
     * conversion.
     */
    public int getScanPeriodForeground() {
        return getInteger("scanPeriodForeground");
    }

    public int getBetweenScanPeriodForeground() {
        return getInteger("betweenScanPeriodForeground");
    }

    public int getScanPeriodBackground() {
        return getInteger("scanPeriodBackground");
    }

    public int getBetweenScanPeriodBackground() {
        return getInteger("betweenScanPeriodBackground");
    }

    /**
     * Enter and exit tolerances are separate fields, so each can hold its own value.
     */
    public float getGeofenceDistanceToleranceForEnter() {
        return getFloat("geofenceDistanceToleranceForEnter");
    }

    public float getGeofenceDistanceToleranceForExit() {
        return getFloat("geofenceDistanceToleranceForExit");
    }

    public float getGeofenceRecheckingPeriodInSeconds() {
        return getFloat("geofenceRecheckingPeriodInSeconds");
    }

    public float getGeofenceIgnorePeriodSinceLastTriggerInSeconds() {
        return getFloat("geofenceIgnorePeriodSinceLastTriggerInSeconds");
    }

    /**
     * Worst-accepted and good-enough accuracy are two separate float fields; nothing here checks
     * their order.
     */
    public float getLocationWorstAccuracyAccepted() {
        return getFloat("locationWorstAccuracyAccepted");
    }

    public float getLocationGoodEnoughAccuracyAccepted() {
        return getFloat("locationGoodEnoughAccuracyAccepted");
    }

    public float getGeofencesToRegisterMaxDistanceInMeters() {
        return getFloat("geofencesToRegisterMaxDistanceInMeters");
    }

    /**
     * Count limits are per platform: two iOS fields and one Android field, each read
     * independently.
     */
    public int getBeaconGeofencesToRegisterMaxCountIos() {
        return getInteger("beaconGeofencesToRegisterMaxCountIos");
    }

    public int getGeofencesToRegisterMaxCountIos() {
        return getInteger("geofencesToRegisterMaxCountIos");
    }

    public int getGeofencesToRegisterMaxCountAndroid() {
        return getInteger("geofencesToRegisterMaxCountAndroid");
    }

    public boolean getShouldUploadGeofenceStateUpdates() {
        return getBoolean("shouldUploadGeofenceStateUpdates");
    }

    /**
     * Alternate spelling of getCheckTriggerDistanceThresholdInMeters that reads the same
     * checkTriggerDistanceThresholdInMeters field, so both return the same stored value.
     */
    public float getCheckTriggerDistanceThresholdInMetres() {
        return getFloat("checkTriggerDistanceThresholdInMeters");
    }
}
