/*
 * Read-only view of one native configuration section. It exposes the isEnabled flag as a boolean
 * through the shared section accessor.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class AnalyticsConfiguration extends ConfigurationSection {
    protected AnalyticsConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    public boolean getIsEnabled() {
        return getBoolean("isEnabled");
    }
}
