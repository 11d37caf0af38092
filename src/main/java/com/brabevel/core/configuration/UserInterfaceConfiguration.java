/*
 * Read-only view of the user interface settings section: each getter passes one fixed key to the
 * inherited getFloat or getString. The colour keys use the Colour spelling, and the Color alias
 * getters read those same keys, so both names always return the same string. The first six keys
 * match those MutableUserInterfaceConfiguration writes.
 */
package com.brabevel.core.configuration;

import androidx.annotation.NonNull;

import com.brabevel.core.util.CppSharedPtr;

public class UserInterfaceConfiguration extends ConfigurationSection {
    // region - Constructors

    protected UserInterfaceConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    // endregion - Constructors

    // region - Getters

    public float getPathWidth() {
        return getFloat("pathWidth");
    }

    @NonNull
    public String getPathColor() {
        return getString("pathColor");
    }

    public float getDoubleTapZoomInScale() {
        return getFloat("doubleTapZoomInScale");
    }

    public float getDoubleTapZoomOutScale() {
        return getFloat("doubleTapZoomOutScale");
    }

    public float getMaxZoomScale() {
        return getFloat("maxZoomScale");
    }

    public float getMinZoomScale() {
        return getFloat("minZoomScale");
    }

    @NonNull
    public String getAccuracyCircleStaticColour() {
        return getString("accuracyCircleStaticColour");
    }

    @NonNull
    public String getAccuracyCirclePulseColour() {
        return getString("accuracyCirclePulseColour");
    }

    // endregion - Getters

    // region - Alias Getters

    @NonNull
    public String getAccuracyCircleStaticColor() {
        // Reads accuracyCircleStaticColour rather than a separate Color key, so it always equals
        // getAccuracyCircleStaticColour.
        return getString("accuracyCircleStaticColour");
    }

    @NonNull
    public String getAccuracyCirclePulseColor() {
        return getString("accuracyCirclePulseColour");
    }

    // endregion - Alias Getters
}
