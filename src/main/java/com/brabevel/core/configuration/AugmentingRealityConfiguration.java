/*
 * Read-only view of a native configuration section with one boolean, isEnabled, reachable through
 * two getters.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class AugmentingRealityConfiguration extends ConfigurationSection {
    protected AugmentingRealityConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    public boolean getIsEnabled() {
        return getBoolean("isEnabled");
    }

    /**
     * Reads the same isEnabled field as getIsEnabled, so both report the same stored field.
     */
    public boolean getIsAugmentingRealityEnabled() {
        return getBoolean("isEnabled");
    }
}
