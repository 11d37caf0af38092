package com.brabevel.core.management;

import androidx.annotation.NonNull;

import com.brabevel.core.configuration.Configuration;
import com.brabevel.core.configuration.MutableConfiguration;
import com.brabevel.core.management.interfaces.Advertiser;

/**
 * Both getters are declared non-null, so an implementation must return an object for every factor
 * id.
 */
public interface ConfigurationManager extends Advertiser<ConfigurationManager.Listener> {

    /**
     * Returns the {@link Configuration} associated with the provided factorId.
     *
     * @param factorId identifier of the factor
     * @return Configuration associated with such factor id
     */
    @NonNull
    Configuration getConfiguration(int factorId);

    /**
     * Returns the global configuration
     *
     * @return Configuration associated with the global configuration
     */
    @NonNull
    Configuration getGlobalConfiguration();

    /**
     * Updates runtime configuration with a new value
     */
    void updateRuntimeConfiguration(@NonNull MutableConfiguration newConfiguration);

    /**
     * The callback carries no data; listeners must read the new values through the getters.
     */
    interface Listener extends PTRListener {

        /**
         * Called when a configuration change occurs.
         */
        void onConfigurationUpdate();

    }
}
