/*
 * Connects a native user manager to the Android resources of the given context. Session reads and
 * listener registration go to native code, and setting a preferred language can also switch the
 * context's locale first.
 */
package com.brabevel.core.management;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brabevel.NativeAdvertiserBase;
import com.brabevel.core.util.CppSharedPtr;

import java.util.Locale;

class UserManagerImpl extends NativeAdvertiserBase<UserManager.Listener> implements UserManager {

    static {
        System.loadLibrary("multiplatform");
    }

    private final Context context;

    public UserManagerImpl(CppSharedPtr cppUserManager, @NonNull Context context) {
        super(cppUserManager);
        this.context = context;
    }

    private native UserSession getCurrentUserSession0(CppSharedPtr nativeRef);
    private native void setPreferredLanguage0(CppSharedPtr nativeRef, String languageCode);
    @Override
    protected native CppSharedPtr registerNativeListener(CppSharedPtr nativeRef, @NonNull Listener listener);

    @Override
    protected native void removeListener0(CppSharedPtr nativeRef, CppSharedPtr listener);

    /**
     * Get the current user session or {@code null} if there is none.
     */
    @Override
    public @Nullable UserSession getCurrentUserSession() {
        return getCurrentUserSession0(nativeRef);
    }

    @Override
    public void setPreferredLanguage(String languageCode, boolean updateLocale) {
        if (updateLocale) {
            // The locale is built straight from the language code, so a code like "de" yields a
            // language-only locale with no country.
            Configuration config = context.getResources().getConfiguration();
            Locale locale = new Locale(languageCode);
            config.setLocale(locale);
            // The configuration context is used only for its display metrics, which
            // updateConfiguration needs alongside the changed configuration.
            Context configContext = context.createConfigurationContext(config);
            context.getResources().updateConfiguration(config, configContext.getResources().getDisplayMetrics());
        }
        // Native code is told of the language whether or not the locale was changed.
        setPreferredLanguage0(nativeRef, languageCode);
    }
}
