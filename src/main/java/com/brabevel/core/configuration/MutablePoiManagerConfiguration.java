/*
 * Write access to the two POI section flags: each setter passes its boolean to the inherited
 * setBoolean under the key that PoiManagerConfiguration's getter of the same name reads.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class MutablePoiManagerConfiguration extends PoiManagerConfiguration {
    // region - Constructors

    protected MutablePoiManagerConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    // endregion - Constructors

    // region - Setters

    public void setShouldShowPortalsAsPois(boolean value) {
        setBoolean("shouldShowPortalsAsPois", value);
    }

    public void setShouldIncludeDefaultLanguageInPoiResults(boolean value) {
        setBoolean("shouldIncludeDefaultLanguageInPoiResults", value);
    }

    // endregion - Setters
}
