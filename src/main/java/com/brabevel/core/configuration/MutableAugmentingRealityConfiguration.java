/*
 * Writable augmented-reality section view whose two setters target one field.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class MutableAugmentingRealityConfiguration extends AugmentingRealityConfiguration {
    protected MutableAugmentingRealityConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    public void setIsEnabled(boolean arg) {
        setBoolean("isEnabled", arg);
    }

    /**
     * Writes the same isEnabled field as setIsEnabled, so calling either one changes what both
     * inherited getters return.
     */
    public void setIsAugmentingRealityEnabled(boolean arg) {
        setBoolean("isEnabled", arg);
    }
}
