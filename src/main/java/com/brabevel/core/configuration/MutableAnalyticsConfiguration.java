/*
 * Writable analytics section view that adds a setter storing isEnabled through native code,
 * readable back via the inherited getter.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class MutableAnalyticsConfiguration extends AnalyticsConfiguration {
    protected MutableAnalyticsConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    public void setIsEnabled(boolean arg) {
        setBoolean("isEnabled", arg);
    }
}
