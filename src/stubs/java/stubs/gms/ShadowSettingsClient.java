// Stands in for Google Play services' location settings check (play-services-location 17.0.0,
// SettingsClient), which needs the Play services app. Test and example code only; the library ships no
// stand-in.
package stubs.gms;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Location settings are satisfied, unless a test sets the exception the check fails with (e.g. a
 * ResolvableApiException, as when location is off). Checks are counted.
 */
@Implements(className = "com.google.android.gms.location.SettingsClient", isInAndroidSdk = false)
public class ShadowSettingsClient extends ShadowGoogleApi {
    /**
     * The exception checkLocationSettings fails with. It is static, so every SettingsClient in the
     * test JVM shares it until setFailure or reset changes it.
     */
    static Exception failure;
    /**
     * Counts every checkLocationSettings call, failed ones included, because the increment comes
     * before the failure test.
     */
    static int checks;

    /** The exception every later check fails with; null to succeed again. */
    public static void setFailure(Exception e) {
        failure = e;
    }

    /** How many checks were made since the last reset. */
    public static int checks() {
        return checks;
    }

    /** Succeeds again and forgets the checks; tests call it in @After. */
    public static void reset() {
        failure = null;
        checks = 0;
    }

    @Implementation
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        checks++;
        // The task is already complete, so listeners added to it run without any real settings
        // lookup. The same exception object goes to every later check until setFailure(null) or
        // reset.
        if (failure != null) return Tasks.forException(failure);
        LocationSettingsResponse r = new LocationSettingsResponse();
        // All six flags of the states are true, so whatever state a caller reads from the result
        // reports usable or present.
        r.setResult(new LocationSettingsResult(Status.RESULT_SUCCESS,
                new LocationSettingsStates(true, true, true, true, true, true)));
        return Tasks.forResult(r);
    }
}
