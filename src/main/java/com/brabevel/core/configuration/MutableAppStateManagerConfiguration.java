/*
 * Writable app-state section view. Each setter writes the same field name its inherited getter
 * reads, so a value set here is what that getter later fetches from native code.
 */
package com.brabevel.core.configuration;

import androidx.annotation.NonNull;

import com.brabevel.core.util.CppSharedPtr;

public class MutableAppStateManagerConfiguration extends AppStateManagerConfiguration {
    protected MutableAppStateManagerConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    public void setPerformanceModeBatterySavingThreshold(float arg) {
        setFloat("performanceModeBatterySavingThreshold", arg);
    }

    /**
     * NonNull is only an annotation; no check is made in Java before the string is passed on.
     */
    public void setPerformanceModeDefault(@NonNull String arg) {
        setString("performanceModeDefault", arg);
    }

    public void setPerformanceModeForced(@NonNull String arg) {
        setString("performanceModeForced", arg);
    }
}
