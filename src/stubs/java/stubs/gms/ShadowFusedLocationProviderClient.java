// Stands in for Google Play services' fused location provider (play-services-location 17.0.0,
// FusedLocationProviderClient), which needs the Play services app. Test and example code only; the library
// ships no stand-in.
package stubs.gms;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Location requests by PendingIntent succeed at once and are recorded (one per PendingIntent, as in
 * Play services); a test hands out fixes with {@link #deliver}, which sends every registered
 * PendingIntent with the LocationResult that LocationResult.extractResult reads.
 */
@Implements(className = "com.google.android.gms.location.FusedLocationProviderClient", isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient extends ShadowGoogleApi {
    /**
     * Static, so it is shared by every client and kept across tests until reset; insertion order
     * sets the delivery order, and a second request on an equal PendingIntent replaces the first.
     */
    static final Map<PendingIntent, LocationRequest> REQUESTS = new LinkedHashMap<>();

    /** The requests in force, by the PendingIntent they deliver to. */
    public static Map<PendingIntent, LocationRequest> requests() {
        // The live map, not a copy, so a test sees later changes.
        return REQUESTS;
    }

    /** Drops every request; tests call it in @After. */
    public static void reset() {
        REQUESTS.clear();
    }

    @Implementation
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pi) {
        REQUESTS.put(pi, request);
        // An already completed task, so callers waiting for success go on at once.
        return Tasks.forResult(null);
    }

    @Implementation
    public Task<Void> removeLocationUpdates(PendingIntent pi) {
        REQUESTS.remove(pi);
        return Tasks.forResult(null);
    }

    /** Hands these fixes to every request, as Play services would; receivers run when the main looper idles. */
    public static void deliver(Location... fixes) {
        // Loops over a snapshot of the keys, so a cancelled PendingIntent can be removed during
        // the loop.
        for (PendingIntent pi : REQUESTS.keySet().toArray(new PendingIntent[0])) {
            // A new fill-in Intent for each PendingIntent; with no locations passed, the result
            // holds an empty list.
            Intent fill = new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                    LocationResult.create(Arrays.asList(fixes)));
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, fill);
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent is dropped instead of failing the whole delivery.
                REQUESTS.remove(pi);
            }
        }
    }
}
