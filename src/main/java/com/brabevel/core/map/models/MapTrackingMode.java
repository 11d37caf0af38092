package com.brabevel.core.map.models;

import com.brabevel.core.R;

/**
 * Enums which represent map view tracking modes.
 */
public enum MapTrackingMode {

    /**
     * Resource id of: Not available
     */
    NOT_AVAILABLE(R.string.map_mode_not_available),

    /**
     * Resource id of: Free
     */
    NO_TRACKING(R.string.map_mode_free),

    /**
     * Resource id of: Tracking
     */
    LOCATION_TRACKING(R.string.map_mode_tracking),

    /**
     * Resource id of: Rotational Tracking
     */
    LOCATION_TRACKING_WITH_ROTATION(R.string.map_mode_rotational_tracking),

    /**
     * Resource id of: Path Tracking
     */
    PATH_TRACKING(R.string.map_mode_path_tracking);

    /**
     * Holds a string resource id, not the text itself. Resolve it through a Context to show the
     * mode name.
     */
    int nameResourceId;

    /**
     * Default constructor of the MapTrackingMode enum class.
     *
     * @param mNameResourceId Resource id for the corresponding mode at string xml.
     */
    MapTrackingMode(int mNameResourceId) {
        nameResourceId = mNameResourceId;
    }

    /**
     * Returns Resource id for the corresponding mode at string xml.
     *
     * @return Resource id for the corresponding mode at string xml.
     */
    public int getVisibleNameResourceId() {
        // Each constant's id is fixed at declaration and never changes.
        return nameResourceId;
    }
}
