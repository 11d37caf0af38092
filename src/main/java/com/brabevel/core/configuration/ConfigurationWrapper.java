/*
 * Holds one native configuration handle and hands out native handles for each of its sections. The
 * no-argument constructor asks native code to create a default configuration, while the other
 * adopts a handle supplied by the caller; either way the field is final. Each protected getCpp
 * method passes that handle to a native lookup and returns a section handle, which subclasses wrap
 * in section view classes.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;
import com.brabevel.core.util.JniAccess;

class ConfigurationWrapper {
    static {
        // Loaded here as well because a subclass constructor calls createDefaultConfiguration0 and
        // the section lookups before any ConfigurationSection is created.
        System.loadLibrary("multiplatform");
    }

    @JniAccess
    private final CppSharedPtr cppConfiguration;

    /**
     * Used by MutableConfiguration; the native side supplies the default configuration that the
     * mutable section views then edit.
     */
    protected ConfigurationWrapper() {
        cppConfiguration = createDefaultConfiguration0();
    }

    protected ConfigurationWrapper(CppSharedPtr cppConfiguration){
        this.cppConfiguration = cppConfiguration;
    }

    private native CppSharedPtr createDefaultConfiguration0();
    private native CppSharedPtr getAppStateManagerConfiguration0(CppSharedPtr cppConfiguration);
    private native CppSharedPtr getAugmentedRealityConfiguration0(CppSharedPtr cppConfiguration);
    private native CppSharedPtr getDataManagerConfiguration0(CppSharedPtr cppConfiguration);
    private native CppSharedPtr getGeofenceManagerConfiguration0(CppSharedPtr cppConfiguration);
    private native CppSharedPtr getLocationSharingConfiguration0(CppSharedPtr cppConfiguration);
    private native CppSharedPtr getPathManagerConfiguration0(CppSharedPtr cppConfiguration);
    private native CppSharedPtr getPoiManagerConfiguration0(CppSharedPtr cppConfiguration);
    private native CppSharedPtr getPositionManagerConfiguration0(CppSharedPtr cppConfiguration);
    private native CppSharedPtr getSdkConfiguration0(CppSharedPtr cppConfiguration);
    private native CppSharedPtr getUserInterfaceConfiguration0(CppSharedPtr cppConfiguration);

    /**
     * Each getCpp call performs a new native lookup; the shown subclasses call each one once, in
     * their constructors.
     */
    protected CppSharedPtr getCppAppStateManagerConfiguration() {
        return getAppStateManagerConfiguration0(cppConfiguration);
    }

    /**
     * Backed by getAugmentedRealityConfiguration0; the Java getter name adds Manager, but the
     * native method name does not.
     */
    protected CppSharedPtr getCppAugmentedRealityManagerConfiguration() {
        return getAugmentedRealityConfiguration0(cppConfiguration);
    }

    protected CppSharedPtr getCppDataManagerConfiguration() {
        return getDataManagerConfiguration0(cppConfiguration);
    }

    protected CppSharedPtr getCppGeofenceManagerConfiguration() {
        return getGeofenceManagerConfiguration0(cppConfiguration);
    }

    protected CppSharedPtr getCppLocationSharingConfiguration() {
        return getLocationSharingConfiguration0(cppConfiguration);
    }

    protected CppSharedPtr getCppPathManagerConfiguration() {
        return getPathManagerConfiguration0(cppConfiguration);
    }

    protected CppSharedPtr getCppPoiManagerConfiguration() {
        return getPoiManagerConfiguration0(cppConfiguration);
    }

    protected CppSharedPtr getCppPositionManagerConfiguration() {
        return getPositionManagerConfiguration0(cppConfiguration);
    }

    protected CppSharedPtr getCppSdkConfiguration() {
        return getSdkConfiguration0(cppConfiguration);
    }

    protected CppSharedPtr getCppUserInterfaceConfiguration() {
        return getUserInterfaceConfiguration0(cppConfiguration);
    }
}
