/*
 * Read-only view of the location-sharing section. It holds five float timings, in seconds as their
 * field names state, and three boolean switches for seeing other people online and for uploading
 * location on or off site.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class LocationSharingConfiguration extends ConfigurationSection {
    protected LocationSharingConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    public float getOnlineLocationPollFrequencyInSeconds() {
        return getFloat("onlineLocationPollFrequencyInSeconds");
    }

    /**
     * Foreground and background upload intervals are separate fields; these getters do not choose
     * one by app state.
     */
    public float getPositionUploadIntervalInSeconds() {
        return getFloat("positionUploadIntervalInSeconds");
    }

    public float getPositionUploadIntervalBackgroundInSeconds() {
        return getFloat("positionUploadIntervalBackgroundInSeconds");
    }

    /**
     * Online and asset locations have separate maximum ages, read as independent floats.
     */
    public float getMaxAgeOnlineLocationsInSeconds() {
        return getFloat("maxAgeOnlineLocationsInSeconds");
    }

    public float getMaxAgeAssetLocationsInSeconds() {
        return getFloat("maxAgeAssetLocationsInSeconds");
    }

    public boolean getIsSeeOtherPeopleOnlineEnabled() {
        return getBoolean("isSeeOtherPeopleOnlineEnabled");
    }

    public boolean getShouldUploadLocationDataOnSite() {
        return getBoolean("shouldUploadLocationDataOnSite");
    }

    public boolean getShouldUploadLocationDataOffSite() {
        return getBoolean("shouldUploadLocationDataOffSite");
    }
}
