package com.brabevel.core.management;

import androidx.annotation.Nullable;

import com.brabevel.core.management.interfaces.Advertiser;

/**
 * The current session may be null when none exists.
 */
public interface UserManager extends Advertiser<UserManager.Listener> {

    /**
     * Get the current user session or {@code null} if there is none.
     */
    @Nullable UserSession getCurrentUserSession();

    /**
     * Sets the user's preferred language, optionally updating the locale as well.
     */
    void setPreferredLanguage(String languageCode, boolean updateLocale);

    interface Listener extends PTRListener {
        /**
         * Callback when the user session changes.
         */
        void onUserManagerUserSessionUpdated(@Nullable UserSession userSession);

        /**
         * The language code may be null.
         */
        void onUserManagerPreferredLanguageUpdated(@Nullable String preferredLanguageCode);
    }
}
