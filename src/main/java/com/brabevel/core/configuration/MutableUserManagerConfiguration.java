/*
 * Adds nothing to UserManagerConfiguration; its protected constructor only hands the section
 * handle to the parent.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class MutableUserManagerConfiguration extends UserManagerConfiguration {
    // region - Constructors

    protected MutableUserManagerConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    // endregion - Constructors
}
