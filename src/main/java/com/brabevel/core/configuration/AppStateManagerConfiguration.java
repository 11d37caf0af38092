/*
 * Read-only view of a native configuration section with a float threshold and two string
 * performance-mode values. Each value is fetched from native code by field name on every call;
 * nothing is cached here.
 */
package com.brabevel.core.configuration;

import androidx.annotation.NonNull;

import com.brabevel.core.util.CppSharedPtr;

public class AppStateManagerConfiguration extends ConfigurationSection {
    protected AppStateManagerConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    public float getPerformanceModeBatterySavingThreshold() {
        return getFloat("performanceModeBatterySavingThreshold");
    }

    /**
     * NonNull is only an annotation here; the string comes straight from the native getString
     * read.
     */
    @NonNull
    public String getPerformanceModeDefault() {
        return getString("performanceModeDefault");
    }

    @NonNull
    public String getPerformanceModeForced() {
        return getString("performanceModeForced");
    }
}
