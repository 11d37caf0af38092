/*
 * Adds no setters to ProductConfiguration; its protected constructor only hands the section handle
 * to the parent.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class MutableProductConfiguration extends ProductConfiguration {
    // region - Constructors

    protected MutableProductConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    // endregion - Constructors
}
