/*
 * Callback reporting, for a session token, whether sharing succeeded.
 */
package com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks;

import com.brabevel.core.util.JniAccess;

public interface SessionSharingCallback {
    @JniAccess
    void onSessionSharedResult(String token, boolean success);
}
