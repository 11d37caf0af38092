/*
 * Thin Java front for a native location sharing manager: each public method forwards its arguments
 * unchanged to a matching native method, together with the inherited native reference. Results are
 * not returned directly. Sessions, locations, assets and subscribers come back through the
 * callback objects handed to native code, and pushed updates reach listeners registered through
 * the base class hooks. The native library is loaded once when the class initializes, and this
 * must happen before any native method here can be bound.
 */
package com.brabevel.core.management;

import androidx.annotation.NonNull;

import com.brabevel.NativeAdvertiserBase;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.GetAssetsCallback;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.GetLocationsCallback;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.GetSubscribersCallback;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.SessionSharingCallback;
import com.brabevel.core.locationsharing.models.LocationSharingDirection;
import com.brabevel.core.locationsharing.models.LocationSharingNotificationType;
import com.brabevel.core.locationsharing.models.LocationSharingPeerType;
import com.brabevel.core.util.CppSharedPtr;

import java.util.List;

class LocationSharingManagerImpl extends NativeAdvertiserBase<LocationSharingManager.Listener> implements LocationSharingManager {

    static {
        // Without this load, the native methods here would throw UnsatisfiedLinkError on their
        // first call.
        System.loadLibrary("multiplatform");
    }

    /*
Native methods
 */
    @Override
    protected native CppSharedPtr registerNativeListener(CppSharedPtr nativeRef, @NonNull LocationSharingManager.Listener listener);
    /**
     * The callback, notification type, direction and peer id list cross into native code as Java
     * objects, with no conversion on this side.
     */
    private native void startSharingSession0(CppSharedPtr nativeRef, String sessionName, long duration, SessionSharingCallback sessionSharingCallback, LocationSharingNotificationType notificationType, LocationSharingDirection direction, List<String> manuallyInvitedPeersIds);
    private native void stopSharingSession0(CppSharedPtr nativeRef, String sessionName);
    private native void setExternalUserId0(CppSharedPtr nativeRef, String externalUserId);
    private native void subscribe0(CppSharedPtr nativeRef, String subscriberId, String subscriberName, LocationSharingPeerType locationSharingPeerType);
    private native void unsubscribe0(CppSharedPtr nativeRef, String shortIdentifier, LocationSharingPeerType locationSharingPeerType);
    /**
     * The long argument is a count of seconds. The public interface calls it delaySeconds and here
     * it is updateFrequencySeconds, but the value passes through unchanged.
     */
    private native void getLocations0(CppSharedPtr nativeRef, LocationSharingPeerType peerType, long updateFrequencySeconds, GetLocationsCallback getLocationsCallback);
    /**
     * Unlike getLocations0, the callback comes before the seconds value, matching the order of the
     * public getAssets method.
     */
    private native void getAssets0(CppSharedPtr nativeRef, GetAssetsCallback getAssetsCallback, long updateFrequencySeconds);
    private native void getAssetLocations0(CppSharedPtr nativeRef, String assetsId, long delaySeconds, GetLocationsCallback getLocationsCallback);
    private native void getSubscribers0(CppSharedPtr nativeRef, GetSubscribersCallback getSubscribersCallback);

    @Override
    protected native void removeListener0(CppSharedPtr nativeRef, CppSharedPtr listener);

    /**
     * The shared pointer goes to the base class, and every method below passes the inherited
     * nativeRef back to native code.
     */
    public LocationSharingManagerImpl(CppSharedPtr cppLocationSharingManager) {
        super(cppLocationSharingManager);
    }

    @Override
    public void setExternalUserId(String externalUserId) {
        setExternalUserId0(nativeRef, externalUserId);
    }

    @Override
    public void startSharingSession(String sessionName, long maxDurationSeconds, SessionSharingCallback callback, LocationSharingNotificationType notificationType, LocationSharingDirection direction, List manuallyInvitedPeersIds) {
        startSharingSession0(nativeRef, sessionName, maxDurationSeconds, callback, notificationType, direction, manuallyInvitedPeersIds);
    }

    @Override
    public void stopSharingSession(String sessionName) {
        stopSharingSession0(nativeRef, sessionName);
    }

    /**
     * Forwarding is positional: subscriberId and subscriberName fill the native slots of the same
     * names.
     */
    @Override
    public void subscribe(String subscriberId, String subscriberName, LocationSharingPeerType peerType) {
        subscribe0(nativeRef, subscriberId, subscriberName, peerType);
    }

    @Override
    public void unsubscribe(String shortIdentifier, LocationSharingPeerType peerType) {
        // The interface names this parameter sessionId, and the same string reaches native code as
        // the short identifier.
        unsubscribe0(nativeRef, shortIdentifier, peerType);
    }

    @Override
    public void getLocations(LocationSharingPeerType locationSharingPeerType, long updateFrequencySeconds, GetLocationsCallback getLocationsCallback) {
        getLocations0(nativeRef, locationSharingPeerType, updateFrequencySeconds, getLocationsCallback);
    }

    @Override
    public void getAssets(GetAssetsCallback getAssetsCallback, long updateFrequencySeconds) {
        getAssets0(nativeRef, getAssetsCallback, updateFrequencySeconds);
    }

    @Override
    public void getAssetLocations(String assetsId, long delaySeconds, GetLocationsCallback getLocationsCallback) {
        // Locations for one asset id come back through the same callback type that getLocations
        // uses.
        getAssetLocations0(nativeRef, assetsId, delaySeconds, getLocationsCallback);
    }

    @Override
    public void getSubscribers(GetSubscribersCallback getSubscribersCallback) {
        // Subscribers are delivered only through the callback, and this method returns nothing.
        getSubscribers0(nativeRef, getSubscribersCallback);
    }

}
