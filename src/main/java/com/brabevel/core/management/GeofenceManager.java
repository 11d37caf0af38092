package com.brabevel.core.management;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brabevel.core.geofence.Geofence;
import com.brabevel.core.geofence.GeofenceEvent;
import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.models.Building;
import com.brabevel.core.management.models.Site;
import com.brabevel.core.poi.models.Poi;
import com.brabevel.core.util.JniAccess;

import java.util.List;

public interface GeofenceManager extends Advertiser<GeofenceManager.Listener> {

    @Nullable Building getCurrentBuilding();

    /**
     * Unlike getCurrentBuilding, this is not annotated, so callers should not assume a non-null
     * result.
     */
    Site getCurrentSite();

    /**
     * Returns a list of {@link Geofence}s that were triggered on <strong>all</strong> sites.
     */
    List<Geofence> getInsideGeofences();

    /**
     * Returns a list of {@link Geofence}s that are defined for <strong>all</strong> sites.
     */
    List<Geofence> getAllGlobalGeofences();

    /**
     * Returns a list of {@link Poi}s that were triggered inside the given site and have not exited
     * yet.
     *
     * @param site - the site of the pois to be returned
     *
     */
    List<Poi> getTriggerPois(Site site);

    /**
     * Building callbacks declare non-null arguments. Poi and geofence event arguments carry no
     * nullness annotation.
     */
    interface Listener extends PTRListener {

        /**
         * Called when the user enters a building.
         *
         * @param site the building which the user entered.
         */
        @JniAccess void onGeofenceManagerEnterBuilding(@NonNull Building site);

        /**
         * Called when the user exits a building.
         *
         * @param site the building that the user exited from.
         */
        @JniAccess void onGeofenceManagerExitBuilding(@NonNull Building site);

        /**
         * Called when the user enters a POI.
         *
         * @param poi the Poi to which the user entered.
         */
        @JniAccess void onGeofenceManagerEnterTriggerPoi(Poi poi);

        /**
         * Called when user exits Poi.
         *
         * @param poi the Poi that the user exited from.
         */
        @JniAccess void onGeofenceManagerExitTriggerPoi(Poi poi);

        /**
         * Called when a geofence event is triggered.
         */
        @JniAccess void onGeofenceManagerGeofenceTriggered(GeofenceEvent event);

    }
}
