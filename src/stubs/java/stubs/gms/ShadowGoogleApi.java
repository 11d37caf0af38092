// Stands in for the connection of Google Play services API clients (play-services-base 17.0.0, GoogleApi) to
// the Play services app, which is not on this host. Test and example code only; the library ships no stand-in.
package stubs.gms;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A client (fused location, geofencing, settings) registers with nothing: the shadows next to this
 * one answer its calls. Otherwise each new client queues a connection attempt on Play services'
 * own background thread, which outlives a test and, run after the test's teardown, dies on the
 * missing app (every later client then throws "Looper thread has died").
 */
@Implements(className = "com.google.android.gms.common.api.GoogleApi", isInAndroidSdk = false)
public class ShadowGoogleApi {
    @Implementation
    protected void __constructor__(Context context, Api<?> api, Api.ApiOptions options, GoogleApi.Settings settings) {}

    @Implementation
    protected void __constructor__(Activity activity, Api<?> api, Api.ApiOptions options, GoogleApi.Settings settings) {}
}
