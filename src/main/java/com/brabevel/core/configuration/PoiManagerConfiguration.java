/*
 * Read-only view of the POI settings section: both getters ask the inherited getBoolean for one
 * fixed key, the same keys MutablePoiManagerConfiguration writes.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class PoiManagerConfiguration extends ConfigurationSection {
    // region - Constructors

    protected PoiManagerConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    // endregion - Constructors

    // region - Getters

    public boolean getShouldShowPortalsAsPois() {
        return getBoolean("shouldShowPortalsAsPois");
    }

    public boolean getShouldIncludeDefaultLanguageInPoiResults() {
        return getBoolean("shouldIncludeDefaultLanguageInPoiResults");
    }

    // endregion - Getters
}
