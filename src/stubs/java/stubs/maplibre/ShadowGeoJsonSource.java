// Stands in for the native peer of MapLibre 9.4.0's GeoJsonSource. Test and example code only; the library
// ships no stand-in.
package stubs.maplibre;

import com.google.gson.JsonElement;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Keeps the GeoJSON that the map would hold natively; queries filter it with {@link MapFilter}. */
@Implements(className = "com.mapbox.mapboxsdk.style.sources.GeoJsonSource", isInAndroidSdk = false)
public class ShadowGeoJsonSource extends ShadowSource {
    /**
     * The source's whole data. Each nativeSetFeatureCollection replaces it, and
     * ShadowNativeMapView assigns it directly for a style's geojson source.
     */
    List<Feature> features = new ArrayList<>();

    @Implementation
    protected void initialize(String id, Object options) {
        // Only the id is kept; the options object is not read.
        this.id = id;
    }

    @Implementation
    protected void nativeSetFeatureCollection(FeatureCollection fc) {
        // A null collection or a null feature list leaves an empty list. Otherwise the features
        // are copied into a new list.
        List<Feature> f = fc == null ? null : fc.features();
        features = f == null ? new ArrayList<>() : new ArrayList<>(f);
    }

    @Implementation
    protected Feature[] querySourceFeatures(Object[] filter) {
        // A null filter matches every feature. Matches come back in the order the features were
        // set.
        JsonElement f = filter == null ? null : MapJson.toJson(filter);
        List<Feature> found = new ArrayList<>();
        for (Feature feature : features) {
            if (MapFilter.matches(f, feature)) found.add(feature);
        }
        return found.toArray(new Feature[0]);
    }
}
