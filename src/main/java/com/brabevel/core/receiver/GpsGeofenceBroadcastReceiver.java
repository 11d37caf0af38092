/*
 * Turns geofence broadcasts from Google Play services into callbacks for listeners registered
 * statically on this class. An incoming intent is parsed into a GeofencingEvent and dropped if it
 * carries an error, if the core instance is missing or OFF, or if the transition is neither enter
 * nor exit. Otherwise the request ids of the triggering geofences are gathered and each listener
 * is called on its own new thread with those ids and the transition code.
 */
package com.brabevel.core.receiver;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class GpsGeofenceBroadcastReceiver extends PointrBroadcastReceiver  {

    /**
     * The copy-on-write set lets add and remove run while a notification loop iterates, and adding
     * the same listener twice keeps a single entry.
     */
    private static final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(final List<String> geofenceIds, final int geofenceTransition) {
        for (final Listener listener : listeners) {
            // Each listener gets its own thread, so callbacks run concurrently in no fixed order,
            // and one listener throwing or blocking does not hold up the others.
            new Thread(() -> {
                try {
                    listener.onGeofenceEvent(geofenceIds, geofenceTransition);
                    Plog.v("Done notifying" + listener.getClass().getSimpleName());
                } catch (Exception e) {
                    Plog.w("Exception while notifying - " + e.getMessage());
                }
            }).start();
        }
    }

    @Override
    public void handleIntent(@NonNull final Context context, @NonNull final Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if(geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            Plog.e("Geofencing event has error. The error code is: " + errorCode);
            return;
        }
        Plog.v("Got the google geofence event");
        // Events that arrive while the core instance is null or in the OFF state are logged and
        // discarded, not queued.
        if (Pointr.getPointr() == null || Pointr.getPointr().getState() == Pointr.State.OFF) {
            Plog.w("Pointr is not running, cannot do GPS geofencing");
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Only enter and exit are passed on; a dwell transition, for example, stops here.
        if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER && geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            Plog.w("The geofence event is not of the recorded events");
            return;
        }

        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        List<String> geofenceIds = new ArrayList<>();
        // Ids are passed on in the order the event lists the triggering geofences.
        for (Geofence geofence : triggeringGeofences) {
            geofenceIds.add(geofence.getRequestId());
        }

        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            Plog.v("Google geofence event is enter");
        } else {
            Plog.v("Google geofence event is exit");
        }
        Plog.v("The ids of the triggered geofences are : " + geofenceIds.toString());
        //notify listeners.
        notifyListeners(geofenceIds, geofenceTransition);
    }

    public interface Listener {
        void onGeofenceEvent(List<String> geofenceIds, int geofenceTransition);
    }

}
