/*
 * Adds write access to one SDK setting: setShortDeviceIdentifierMaxAge passes its int to
 * setInteger under the key SdkConfiguration reads, while the URL, identifier and UUID list stay
 * read-only.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class MutableSdkConfiguration extends SdkConfiguration {
    // region - Constructors

    protected MutableSdkConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    // endregion - Constructors

    // region - Setters

    public void setShortDeviceIdentifierMaxAge(int value) {
        setInteger("shortDeviceIdentifierMaxAge", value);
    }

    // endregion - Setters
}
