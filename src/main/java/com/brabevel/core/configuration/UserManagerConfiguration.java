/*
 * Wraps the user manager section handle but declares no getters, so it exposes nothing beyond
 * ConfigurationSection.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class UserManagerConfiguration extends ConfigurationSection {
    // region - Constructors

    protected UserManagerConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    // endregion - Constructors
}
