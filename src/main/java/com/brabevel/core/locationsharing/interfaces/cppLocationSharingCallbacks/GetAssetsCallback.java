/*
 * Callback that receives retrieved assets as a list of IdentifierPair values; its single method is
 * tagged JniAccess.
 */
package com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks;

import com.brabevel.core.locationsharing.models.IdentifierPair;
import com.brabevel.core.util.JniAccess;

import java.util.List;

public interface GetAssetsCallback {
    @JniAccess
    public void onAssetsRetrieved(List<IdentifierPair> assets);
}
