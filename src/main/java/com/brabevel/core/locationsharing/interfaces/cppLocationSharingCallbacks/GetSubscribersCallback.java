/*
 * Callback that receives retrieved subscribers as a list of LocationSharingSubscriberData values;
 * its single method is tagged JniAccess.
 */
package com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks;

import com.brabevel.core.locationsharing.models.LocationSharingSubscriberData;
import com.brabevel.core.util.JniAccess;

import java.util.List;

public interface GetSubscribersCallback {
    @JniAccess
    public void onSubscribersRetrieved(List<LocationSharingSubscriberData> subscribers);
}
