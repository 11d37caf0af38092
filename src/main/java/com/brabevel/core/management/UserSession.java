/*
 * Immutable holder for a user's token, device identifiers and preferred language, whose equality
 * is limited to populated sessions.
 */
package com.brabevel.core.management;

import java.util.Objects;

public class UserSession {

    private final String authenticationToken;
    private final String deviceIdentifier;
    private final String preferredLanguage;
    private final String userDeviceShortIdentifier;

    public UserSession(String authenticationToken, String deviceIdentifier, String preferredLanguage, String userDeviceShortIdentifier) {
        this.authenticationToken = authenticationToken;
        this.deviceIdentifier = deviceIdentifier;
        this.preferredLanguage = preferredLanguage;
        this.userDeviceShortIdentifier = userDeviceShortIdentifier;
    }

    /**
     * Populated means the device identifier and the token are both non-null and non-empty. The
     * preferred language and the short identifier don't count.
     */
    private boolean isPopulated() {
        return deviceIdentifier != null &&
                deviceIdentifier.length() > 0 &&
                authenticationToken != null &&
                authenticationToken.length() > 0;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    public String getUserDeviceShortIdentifier() {
        return userDeviceShortIdentifier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserSession that = (UserSession) o;
        // Two distinct instances are equal only when both are populated and all four fields match.
        // So two sessions with a null or empty token never compare equal, even with identical
        // fields, and only the identity check above makes such a session equal to itself.
        return isPopulated() && that.isPopulated() && Objects.equals(authenticationToken, that.authenticationToken) && Objects.equals(deviceIdentifier, that.deviceIdentifier) && Objects.equals(preferredLanguage, that.preferredLanguage) && Objects.equals(userDeviceShortIdentifier, that.userDeviceShortIdentifier);
    }

    @Override
    public int hashCode() {
        // All four fields are hashed whether or not the session is populated, so equal sessions
        // still get equal hashes.
        return Objects.hash(authenticationToken, deviceIdentifier, preferredLanguage, userDeviceShortIdentifier);
    }

    @Override
    public String toString() {
        // Fields are read through getters except the short identifier, and a null field prints as
        // "null".
        return "[User session (device=" + getDeviceIdentifier() +
                ",token=" + getAuthenticationToken() +
                ",lang=" + getPreferredLanguage() +
                ", userDeviceShortIdentifier = " + userDeviceShortIdentifier +
                ")]";
    }
}
