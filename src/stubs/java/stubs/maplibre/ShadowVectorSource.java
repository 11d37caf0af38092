// Stands in for the native peer of MapLibre 9.4.0's VectorSource. Test and example code only; the library
// ships no stand-in.
package stubs.maplibre;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A vector source keeps its id; no tiles are fetched on the JVM, so its layers show nothing. */
@Implements(className = "com.mapbox.mapboxsdk.style.sources.VectorSource", isInAndroidSdk = false)
public class ShadowVectorSource extends ShadowSource {
    /**
     * Replaces the native initialize that VectorSource's constructors call, so that a source can
     * be built on the JVM.
     */
    @Implementation
    protected void initialize(String id, Object urlOrTileSet) {
        // Stores the id for ShadowSource's nativeGetId; urlOrTileSet is ignored, whichever form
        // the constructor passed.
        this.id = id;
    }
}
