package com.brabevel.core.management;

import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.GetAssetsCallback;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.GetLocationsCallback;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.GetSubscribersCallback;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.SessionSharingCallback;
import com.brabevel.core.locationsharing.models.LocationSharingDirection;
import com.brabevel.core.locationsharing.models.LocationSharingNotificationType;
import com.brabevel.core.locationsharing.models.LocationSharingPeerType;
import com.brabevel.core.locationsharing.models.OnlineLocation;
import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.util.JniAccess;

import java.util.List;

/*
 *  Manages the location sharing sdk
 */
public interface LocationSharingManager extends Advertiser<LocationSharingManager.Listener> {

    /**
     * Set the user identifier of the user using location sharing
     * @param externalUserId user's id
     */
    void setExternalUserId(String externalUserId);

    /**
     * Starts a sharing session.
     *
     * @param sessionName unique identifier of the session
     * @param duration duration to keep the session alive
     * @param callback The callback triggered with the startSharingSession result
     * @param notificationType notification to send to peers
     * @param direction defines if it is a share or follow
     * @param manuallyInvitedPeersIds Ids of the peers invited to the session
     */
    void startSharingSession(String sessionName, long duration, SessionSharingCallback callback, LocationSharingNotificationType notificationType, LocationSharingDirection direction, List<String> manuallyInvitedPeersIds);

    /**
     * Stops an active sharing session
     * @param sessionName name of the session to stop
     */
    void stopSharingSession(String sessionName);

    /**
     * Subscribe to see locations in a session.
     * @param subscriberId the identifier of the subscriber.
     * @param subscriberName the name of the subscriber.
     * @param peerType the type of the peer.
     */
    void subscribe(String subscriberId, String subscriberName, LocationSharingPeerType peerType);

    /**
     * Unsubscribe from a session
     * @param sessionId the identifier of the session to unsubscribe from.
     */
    void unsubscribe(String sessionId, LocationSharingPeerType peerType);

    /**
     * Allows subscribers to get information about users with online locations.
     * @param locationSharingPeerType specifies which of categories (assets or direct session) should getLocations affect
     * @param getLocationsCallback The callback triggered with the Map of locations.
     */
    void getLocations(LocationSharingPeerType locationSharingPeerType, long delaySeconds, GetLocationsCallback getLocationsCallback);

    /**
     * Requests assets and delivers the result to the callback. Unlike getLocations, the callback
     * comes before the duration argument here, so check the order when calling.
     */
    void getAssets(GetAssetsCallback getAssetsCallback, long durationSeconds);

    /**
     * Requests locations for a single asset identifier. The results go to the same callback type
     * as getLocations, and the seconds value is passed through unchanged.
     */
    void getAssetLocations(String assetsId, long delaySeconds, GetLocationsCallback getLocationsCallback);

    /**
     * Listener for location sharing events.
     */
    interface Listener extends PTRListener {
        /**
         * This callback is triggered when the online locations are updated.
         * @param onlineLocations The collection of all active sessions and locations sharing.
         */
        @JniAccess void onLocationSharingOnlineLocationsUpdated(List<OnlineLocation> onlineLocations);

        /**
         * This callback is triggered when there is a share location request received.
         * @param throttledUserIdentifier the identifier of the requesting user.
         * @param sessionId the session Id of the requesting user
         */
        @JniAccess void onLocationSharingSharingRequestReceived(String throttledUserIdentifier, String sessionId, LocationSharingDirection direction);
    }

    /**
     * Requests the current subscribers. The result is delivered only through the callback, never
     * as a return value, and this method returns nothing itself.
     */
    void getSubscribers(GetSubscribersCallback getSubscribersCallback);
}
