/*
 * Read-only view of a native configuration section holding a cache age in whole seconds and two
 * upload switches.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class DataManagerConfiguration extends ConfigurationSection {
    protected DataManagerConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    /**
     * Returned as an int count of seconds, for example 3600 for one hour; no conversion happens
     * here.
     */
    public int getDataCacheMaxAgeSeconds() {
        return getInteger("dataCacheMaxAgeSeconds");
    }

    public boolean getIsNativeFeatureAvailabilityUploadEnabled() {
        return getBoolean("isNativeFeatureAvailabilityUploadEnabled");
    }

    public boolean getIsBeaconStatusesUploadEnabled() {
        return getBoolean("isBeaconStatusesUploadEnabled");
    }
}
