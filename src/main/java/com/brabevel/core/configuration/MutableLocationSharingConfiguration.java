/*
 * Gives write access to the location sharing section: each setter passes its value unchanged to
 * the inherited setFloat or setBoolean under one fixed key, acting on the section handle given to
 * the protected constructor.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class MutableLocationSharingConfiguration extends LocationSharingConfiguration {
    // region - Constructors

    protected MutableLocationSharingConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    // endregion - Constructors

    // region - Setters

    public void setOnlineLocationPollFrequencyInSeconds(float value) {
        setFloat("onlineLocationPollFrequencyInSeconds", value);
    }

    public void setPositionUploadIntervalInSeconds(float value) {
        setFloat("positionUploadIntervalInSeconds", value);
    }

    public void setPositionUploadIntervalBackgroundInSeconds(float value) {
        // The background upload interval is a separate key from the foreground one, so setting one
        // does not copy to the other.
        setFloat("positionUploadIntervalBackgroundInSeconds", value);
    }

    public void setMaxAgeOnlineLocationsInSeconds(float value) {
        setFloat("maxAgeOnlineLocationsInSeconds", value);
    }

    public void setMaxAgeAssetLocationsInSeconds(float value) {
        setFloat("maxAgeAssetLocationsInSeconds", value);
    }

    public void setIsSeeOtherPeopleOnlineEnabled(boolean value) {
        setBoolean("isSeeOtherPeopleOnlineEnabled", value);
    }

    public void setShouldUploadLocationDataOnSite(boolean value) {
        setBoolean("shouldUploadLocationDataOnSite", value);
    }

    public void setShouldUploadLocationDataOffSite(boolean value) {
        // On-site and off-site upload flags are independent keys; each must be set on its own.
        setBoolean("shouldUploadLocationDataOffSite", value);
    }

    // endregion - Setters
}
