/*
 * Writable data-manager section view; each setter stores under the same field name the inherited
 * getter reads.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class MutableDataManagerConfiguration extends DataManagerConfiguration {
    protected MutableDataManagerConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    /**
     * Takes whole seconds as an int, for example 86400 for one day; no range check is made here
     * before the value reaches native code.
     */
    public void setDataCacheMaxAgeSeconds(int arg) {
        setInteger("dataCacheMaxAgeSeconds", arg);
    }

    public void setIsNativeFeatureAvailabilityUploadEnabled(boolean arg) {
        setBoolean("isNativeFeatureAvailabilityUploadEnabled", arg);
    }

    public void setIsBeaconStatusesUploadEnabled(boolean arg) {
        setBoolean("isBeaconStatusesUploadEnabled", arg);
    }
}
