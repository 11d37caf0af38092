/*
 * Builds a native default configuration and exposes writable views over nine sections. The
 * implicit super call runs the wrapper's no-argument constructor, which obtains the configuration
 * from createDefaultConfiguration0. Only then does the constructor request each section handle and
 * wrap it in a Mutable section class. The getters return those same views every time, and writes
 * through them go to native code through the shared section base class.
 */
package com.brabevel.core.configuration;

import androidx.annotation.NonNull;

public class MutableConfiguration extends ConfigurationWrapper {
    /**
     * Fields use the Mutable subclasses so the getters return types that carry setters; each is
     * final and set once in the constructor.
     */
    private final MutableAppStateManagerConfiguration appStateManagerConfiguration;
    private final MutableDataManagerConfiguration dataManagerConfiguration;
    private final MutableGeofenceManagerConfiguration geofenceManagerConfiguration;
    private final MutableLocationSharingConfiguration locationSharingConfiguration;
    private final MutablePathManagerConfiguration pathManagerConfiguration;
    private final MutablePoiManagerConfiguration poiManagerConfiguration;
    private final MutablePositionManagerConfiguration positionManagerConfiguration;
    private final MutableSdkConfiguration sdkConfiguration;
    private final MutableUserInterfaceConfiguration userInterfaceConfiguration;

    /**
     * Takes no handle; each instance starts from what createDefaultConfiguration0 returns instead
     * of from a caller's handle.
     */
    public MutableConfiguration() {
        // These lookups rely on the handle the implicit super constructor has already stored.
        appStateManagerConfiguration = new MutableAppStateManagerConfiguration(getCppAppStateManagerConfiguration());
        dataManagerConfiguration = new MutableDataManagerConfiguration(getCppDataManagerConfiguration());
        geofenceManagerConfiguration = new MutableGeofenceManagerConfiguration(getCppGeofenceManagerConfiguration());
        locationSharingConfiguration = new MutableLocationSharingConfiguration(getCppLocationSharingConfiguration());
        pathManagerConfiguration = new MutablePathManagerConfiguration(getCppPathManagerConfiguration());
        poiManagerConfiguration = new MutablePoiManagerConfiguration(getCppPoiManagerConfiguration());
        positionManagerConfiguration = new MutablePositionManagerConfiguration(getCppPositionManagerConfiguration());
        sdkConfiguration = new MutableSdkConfiguration(getCppSdkConfiguration());
        userInterfaceConfiguration = new MutableUserInterfaceConfiguration(getCppUserInterfaceConfiguration());
    }

    /**
     * Returns the same view on each call, so changes made through one reference show up through
     * the others.
     */
    @NonNull
    public MutableAppStateManagerConfiguration getAppStateManagerConfiguration() {
        return appStateManagerConfiguration;
    }

    @NonNull
    public MutableDataManagerConfiguration getDataManagerConfiguration() {
        return dataManagerConfiguration;
    }

    @NonNull
    public MutableGeofenceManagerConfiguration getGeofenceManagerConfiguration() {
        return geofenceManagerConfiguration;
    }

    @NonNull
    public MutableLocationSharingConfiguration getLocationSharingConfiguration() {
        return locationSharingConfiguration;
    }

    @NonNull
    public MutablePathManagerConfiguration getPathManagerConfiguration() {
        return pathManagerConfiguration;
    }

    @NonNull
    public MutablePoiManagerConfiguration getPoiManagerConfiguration() {
        return poiManagerConfiguration;
    }

    @NonNull
    public MutablePositionManagerConfiguration getPositionManagerConfiguration() {
        return positionManagerConfiguration;
    }

    @NonNull
    public MutableSdkConfiguration getSdkConfiguration() {
        return sdkConfiguration;
    }

    @NonNull
    public MutableUserInterfaceConfiguration getUserInterfaceConfiguration() {
        return userInterfaceConfiguration;
    }
}
