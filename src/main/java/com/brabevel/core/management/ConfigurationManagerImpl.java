package com.brabevel.core.management;

import androidx.annotation.NonNull;

import com.brabevel.NativeAdvertiserBase;
import com.brabevel.core.configuration.Configuration;
import com.brabevel.core.configuration.MutableConfiguration;
import com.brabevel.core.util.CppSharedPtr;

class ConfigurationManagerImpl extends NativeAdvertiserBase<ConfigurationManager.Listener> implements ConfigurationManager {

    static {
        // Loads the library before any native method of this class is bound; loading an already
        // loaded library again does nothing.
        System.loadLibrary("multiplatform");
    }

    /*
    Native methods
     */
    private native CppSharedPtr getConfiguration0(CppSharedPtr nativeRef, int factorId);

    private native CppSharedPtr getGlobalConfiguration0(CppSharedPtr nativeRef);

    private native void updateRuntimeConfiguration0(CppSharedPtr nativeRef, MutableConfiguration newConfiguration);

    @Override
    protected native void removeListener0(CppSharedPtr nativeRef, CppSharedPtr listener);


    public ConfigurationManagerImpl(CppSharedPtr cppConfigurationManager) {
        super(cppConfigurationManager);
    }


    /**
     * Returns the {@link Configuration} associated with the provided factorId.
     *
     * @param factorId identifier of the factor
     * @return Configuration associated with such factor id
     */
    @NonNull
    @Override
    public Configuration getConfiguration(int factorId) {
        // Builds a new wrapper on every call, so two calls never return the same object.
        return new Configuration(getConfiguration0(nativeRef, factorId));
    }

    /**
     * Returns the global configuration
     *
     * @return Configuration associated with the global configuration
     */
    @NonNull
    @Override
    public Configuration getGlobalConfiguration() {
        // Also builds a new wrapper on every call.
        return new Configuration(getGlobalConfiguration0(nativeRef));
    }

    /**
     * Updates runtime configuration with a new value
     */
    @Override
    public void updateRuntimeConfiguration(@NonNull MutableConfiguration newConfiguration) {
        updateRuntimeConfiguration0(nativeRef,newConfiguration);
    }

    /**
     * Registration is done natively, and the listener type is narrowed to
     * ConfigurationManager.Listener.
     */
    @Override
    protected native CppSharedPtr registerNativeListener(CppSharedPtr nativeRef, ConfigurationManager.Listener listener);
}
