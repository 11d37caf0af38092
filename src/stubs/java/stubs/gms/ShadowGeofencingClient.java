// Stands in for Google Play services' geofencing (play-services-location 17.0.0, GeofencingClient), which
// needs the Play services app. Test and example code only; the library ships no stand-in.
package stubs.gms;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * addGeofences succeeds and keeps each fence with its PendingIntent; removeGeofences drops the
 * fences of a PendingIntent; a test fires a transition with {@link #trigger}, which sends the
 * fence's PendingIntent with the extras GeofencingEvent.fromIntent reads.
 */
@Implements(className = "com.google.android.gms.location.GeofencingClient", isInAndroidSdk = false)
public class ShadowGeofencingClient extends ShadowGoogleApi {
    /**
     * Both keyed by request id: adding a fence with an existing id replaces its fence and its
     * PendingIntent. INTENTS tells trigger where to send.
     */
    static final Map<String, Geofence> FENCES = new LinkedHashMap<>();
    static final Map<String, PendingIntent> INTENTS = new LinkedHashMap<>();

    /** The fences in force, by request id. */
    public static Map<String, Geofence> geofences() {
        // The live map, so edits to it show up in trigger.
        return FENCES;
    }

    /** Drops every fence; tests call it in @After. */
    public static void reset() {
        FENCES.clear();
        INTENTS.clear();
    }

    @Implementation
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pi) {
        for (Geofence g : request.getGeofences()) {
            FENCES.put(g.getRequestId(), g);
            INTENTS.put(g.getRequestId(), pi);
        }
        return Tasks.forResult(null);
    }

    @Implementation
    public Task<Void> removeGeofences(PendingIntent pi) {
        // One pass removes every id whose PendingIntent equals pi from both maps; fences added
        // with other intents stay.
        INTENTS.entrySet().removeIf(e -> {
            boolean hit = e.getValue().equals(pi);
            if (hit) FENCES.remove(e.getKey());
            return hit;
        });
        return Tasks.forResult(null);
    }

    /**
     * Fires a fence's PendingIntent: transition is Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT or
     * _DWELL; receivers run when the main looper idles.
     */
    public static void trigger(String requestId, int transition, Location where) {
        Geofence g = FENCES.get(requestId);
        // An unknown or already removed id fails loudly instead of sending nothing.
        if (g == null) throw new IllegalArgumentException("no geofence " + requestId);
        // The fence goes into the list extra as marshalled Parcel bytes, one array per fence; the
        // Parcel is recycled once the bytes are taken.
        Parcel p = Parcel.obtain();
        ((Parcelable) g).writeToParcel(p, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(p.marshall());
        p.recycle();
        Intent fill = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", where);
        try {
            INTENTS.get(requestId).send(RuntimeEnvironment.getApplication(), 0, fill);
        } catch (PendingIntent.CanceledException e) {
            // Unlike deliver, a cancelled PendingIntent is an error here, wrapped as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
