/*
 * Read-only view of the product settings section: each getter returns the boolean that the
 * inherited getBoolean finds under one fixed key, one per product flag. The section handle comes
 * from the protected constructor. The subclass MutableProductConfiguration adds no setters, so
 * neither class offers a way to change these flags.
 */
package com.brabevel.core.configuration;

import com.brabevel.core.util.CppSharedPtr;

public class ProductConfiguration extends ConfigurationSection {
    // region - Constructors

    protected ProductConfiguration(CppSharedPtr cppConfigurationSection) {
        super(cppConfigurationSection);
    }

    // endregion - Constructors

    // region - Getters

    public boolean getBluedotGeofence() {
        return getBoolean("bluedotGeofence");
    }

    public boolean getMapsWayfinding() {
        return getBoolean("mapsWayfinding");
    }

    public boolean getMapsWayfindingPlus() {
        return getBoolean("mapsWayfindingPlus");
    }

    public boolean getAnalytics() {
        return getBoolean("analytics");
    }

    public boolean getAnalyticsPlus() {
        return getBoolean("analyticsPlus");
    }

    public boolean getAssetTracking() {
        return getBoolean("assetTracking");
    }

    // endregion - Getters
}
