/*
 * Wraps an existing native configuration handle and splits it into ten typed, read-only section
 * views. The constructor hands the handle to ConfigurationWrapper first. It then asks the wrapper
 * for each section's native handle and wraps each one in its matching section class. The getters
 * only return those objects, so each getter gives back the same instance on every call, while
 * field values are still read from native code at each access.
 */
package com.brabevel.core.configuration;

import androidx.annotation.NonNull;

import com.brabevel.core.util.CppSharedPtr;

public class Configuration extends ConfigurationWrapper {
    /**
     * Section views are final and assigned once in the constructor, so no getter returns null.
     */
    private final AppStateManagerConfiguration appStateManagerConfiguration;
    private final AugmentingRealityConfiguration augmentingRealityConfiguration;
    private final DataManagerConfiguration dataManagerConfiguration;
    private final GeofenceManagerConfiguration geofenceManagerConfiguration;
    private final LocationSharingConfiguration locationSharingConfiguration;
    private final PathManagerConfiguration pathManagerConfiguration;
    private final PoiManagerConfiguration poiManagerConfiguration;
    private final PositionManagerConfiguration positionManagerConfiguration;
    private final SdkConfiguration sdkConfiguration;
    private final UserInterfaceConfiguration userInterfaceConfiguration;

    /**
     * Adopts an already created native handle; it does not ask native code to create a default
     * configuration as MutableConfiguration does.
     */
    public Configuration(CppSharedPtr cppConfiguration) {
        // The wrapper must hold the handle before any getCpp lookup below, which this super call
        // guarantees.
        super(cppConfiguration);

        appStateManagerConfiguration = new AppStateManagerConfiguration(getCppAppStateManagerConfiguration());
        // Wraps the handle from getCppAugmentedRealityManagerConfiguration in
        // AugmentingRealityConfiguration; the class, getter and native method names differ but all
        // refer to this one section.
        augmentingRealityConfiguration = new AugmentingRealityConfiguration(getCppAugmentedRealityManagerConfiguration());
        dataManagerConfiguration = new DataManagerConfiguration(getCppDataManagerConfiguration());
        geofenceManagerConfiguration = new GeofenceManagerConfiguration(getCppGeofenceManagerConfiguration());
        locationSharingConfiguration = new LocationSharingConfiguration(getCppLocationSharingConfiguration());
        pathManagerConfiguration = new PathManagerConfiguration(getCppPathManagerConfiguration());
        poiManagerConfiguration = new PoiManagerConfiguration(getCppPoiManagerConfiguration());
        // Construction order does not matter between sections, since each lookup only reads the
        // stored handle.
        positionManagerConfiguration = new PositionManagerConfiguration(getCppPositionManagerConfiguration());
        sdkConfiguration = new SdkConfiguration(getCppSdkConfiguration());
        userInterfaceConfiguration = new UserInterfaceConfiguration(getCppUserInterfaceConfiguration());
    }

    @NonNull
    public AppStateManagerConfiguration getAppStateManagerConfiguration() {
        return appStateManagerConfiguration;
    }

    @NonNull
    public AugmentingRealityConfiguration getAugmentedRealityConfiguration() {
        return augmentingRealityConfiguration;
    }

    @NonNull
    public DataManagerConfiguration getDataManagerConfiguration() {
        return dataManagerConfiguration;
    }

    @NonNull
    public GeofenceManagerConfiguration getGeofenceManagerConfiguration() {
        return geofenceManagerConfiguration;
    }

    @NonNull
    public LocationSharingConfiguration getLocationSharingConfiguration() {
        return locationSharingConfiguration;
    }

    @NonNull
    public PathManagerConfiguration getPathManagerConfiguration() {
        return pathManagerConfiguration;
    }

    @NonNull
    public PoiManagerConfiguration getPoiManagerConfiguration() {
        return poiManagerConfiguration;
    }

    @NonNull
    public PositionManagerConfiguration getPositionManagerConfiguration() {
        return positionManagerConfiguration;
    }

    @NonNull
    public SdkConfiguration getSdkConfiguration() {
        return sdkConfiguration;
    }

    @NonNull
    public UserInterfaceConfiguration getUserInterfaceConfiguration() {
        return userInterfaceConfiguration;
    }
}
