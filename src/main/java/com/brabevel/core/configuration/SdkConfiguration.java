/*
 * Read-only view of the SDK settings section: each getter passes one fixed key to the inherited
 * getString, getStringList or getInteger and returns its result. Only shortDeviceIdentifierMaxAge
 * has a setter, in MutableSdkConfiguration.
 */
package com.brabevel.core.configuration;

import androidx.annotation.NonNull;

import com.brabevel.core.util.CppSharedPtr;

import java.util.List;

public class SdkConfiguration extends ConfigurationSection {
    // region - Constructors

    protected SdkConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    // endregion - Constructors

    // region - Getters

    @NonNull
    public String getBaseUrl() {
        // @NonNull here is an annotation only; the method adds no null check and returns
        // getString's result as is.
        return getString("baseUrl");
    }

    @NonNull
    public String getClientIdentifier() {
        return getString("clientIdentifier");
    }

    @NonNull
    public List<String> getUuidList() {
        return getStringList("uuidList");
    }

    public int getShortDeviceIdentifierMaxAge() {
        return getInteger("shortDeviceIdentifierMaxAge");
    }

    @NonNull
    public String getStyleJsonUrl() {
        return getString("styleJsonUrl");
    }

    @NonNull
    public String getMapBaseUrl() {
        return getString("mapBaseUrl");
    }

    // endregion - Getters
}
