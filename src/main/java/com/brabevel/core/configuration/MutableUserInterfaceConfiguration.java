/*
 * Write-side counterpart of UserInterfaceConfiguration: each setter passes its value under the key
 * the parent's getter reads. The accuracy circle colours have no setter here and remain read-only
 * through this class.
 */
package com.brabevel.core.configuration;

import androidx.annotation.NonNull;

import com.brabevel.core.util.CppSharedPtr;

public class MutableUserInterfaceConfiguration extends UserInterfaceConfiguration {
    // region - Constructors

    protected MutableUserInterfaceConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    // endregion - Constructors

    // region - Setters

    public void setPathWidth(float value) {
        setFloat("pathWidth", value);
    }

    public void setPathColor(@NonNull String value) {
        // Only the string is passed to setString; its colour format is not checked here.
        setString("pathColor", value);
    }

    public void setDoubleTapZoomInScale(float value) {
        setFloat("doubleTapZoomInScale", value);
    }

    public void setDoubleTapZoomOutScale(float value) {
        setFloat("doubleTapZoomOutScale", value);
    }

    public void setMaxZoomScale(float value) {
        setFloat("maxZoomScale", value);
    }

    public void setMinZoomScale(float value) {
        setFloat("minZoomScale", value);
    }

    // endregion - Setters
}
