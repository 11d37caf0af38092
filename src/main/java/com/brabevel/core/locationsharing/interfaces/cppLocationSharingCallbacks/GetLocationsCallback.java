/*
 * Callback that receives retrieved locations as a list of OnlineLocation values; its single method
 * is tagged JniAccess.
 */
package com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks;

import com.brabevel.core.locationsharing.models.OnlineLocation;
import com.brabevel.core.util.JniAccess;

import java.util.List;

public interface GetLocationsCallback {
    @JniAccess
    public void onLocationsRetrieved(List<OnlineLocation> locations);
}
