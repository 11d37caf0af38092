// Stands in for the native peer of a MapLibre 9.4.0 style source (com.mapbox.mapboxsdk.style.sources.Source).
// Test and example code only; the library ships no stand-in.
package stubs.maplibre;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The id a source's native peer would hold. */
@Implements(className = "com.mapbox.mapboxsdk.style.sources.Source", isInAndroidSdk = false)
public class ShadowSource {
    /**
     * Package-private so ShadowVectorSource's initialize can set it; it stays null until a
     * subclass's initialize runs.
     */
    String id;

    @Implementation
    protected String nativeGetId() {
        // Answers the id query with whatever the subclass stored, or null if nothing was stored.
        return id;
    }
}
