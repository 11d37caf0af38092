// Stands in for the native peer of a MapLibre 9.4.0 style layer (com.mapbox.mapboxsdk.style.layers.Layer).
// Test and example code only; the library ships no stand-in.
package stubs.maplibre;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.style.layers.Layer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a layer's native peer holds: id, source, filter, layout and paint properties, zoom range.
 * NativeMapView.addLayer hands native code the layer's pointer, not the object, so every layer
 * gets a pointer from a handle table (PEERS) that the map looks it up in.
 */
@Implements(className = "com.mapbox.mapboxsdk.style.layers.Layer", isInAndroidSdk = false)
public class ShadowLayer {
    /**
     * Static, so it is shared by every map in the JVM. Entries are removed only by reset, so a
     * layer stays reachable by pointer even after a style reload drops it.
     */
    static final Map<Long, Layer> PEERS = new HashMap<>();
    /**
     * Counts up from 1 and restarts at reset, so pointers are unique only between resets.
     */
    static long nextPtr = 1;

    @RealObject protected Layer realLayer;
    String id;
    /**
     * The empty string, never null, when the layer has no source; sourceFromJson and the query
     * look sources up by this id.
     */
    String sourceId = "";
    String sourceLayer = "";
    /**
     * The filter as JSON. Null means no filter, which MapFilter.matches passes for every feature.
     */
    JsonElement filter;
    /**
     * Insertion-ordered maps from property name to its JSON value; removing a name returns the
     * property to its default.
     */
    final Map<String, JsonElement> layout = new LinkedHashMap<>();
    final Map<String, JsonElement> paint = new LinkedHashMap<>();
    float minZoom = 0f;
    /**
     * The rendered query skips a layer unless minZoom <= zoom < maxZoom.
     */
    float maxZoom = 24f;

    /** Forgets every layer pointer; tests call it in @After. */
    public static void reset() {
        PEERS.clear();
        nextPtr = 1;
    }

    static Layer byPtr(long ptr) {
        return PEERS.get(ptr);
    }

    /** Gives the real object a pointer and registers it; called by a type's initialize and for style JSON. */
    protected void init(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId == null ? "" : sourceId;
        // The pointer is written into the real layer's nativePtr field, so that the SDK later
        // hands it to nativeAddLayer, which looks the layer up again through byPtr.
        long ptr = nextPtr++;
        ReflectionHelpers.setField(Layer.class, realLayer, "nativePtr", ptr);
        PEERS.put(ptr, realLayer);
    }

    /** A layer read from a style JSON. */
    void initFromJson(JsonObject l) {
        // The layer JSON must carry an id. A missing source stays the empty string, so the query
        // never finds a source for it.
        init(l.get("id").getAsString(), l.has("source") ? l.get("source").getAsString() : "");
        if (l.has("source-layer")) sourceLayer = l.get("source-layer").getAsString();
        if (l.has("filter")) filter = l.get("filter");
        if (l.has("minzoom")) minZoom = l.get("minzoom").getAsFloat();
        if (l.has("maxzoom")) maxZoom = l.get("maxzoom").getAsFloat();
        // Layout and paint entries are copied as JSON trees, exactly as the style wrote them.
        if (l.has("layout")) l.getAsJsonObject("layout").entrySet().forEach(e -> layout.put(e.getKey(), e.getValue()));
        if (l.has("paint")) l.getAsJsonObject("paint").entrySet().forEach(e -> paint.put(e.getKey(), e.getValue()));
    }

    /** A layout or paint property as its native getter hands it back; null when unset (the default applies). */
    protected Object value(String name) {
        // A name present in layout wins over paint. A name in neither gives null through
        // toGetterValue.
        return MapJson.toGetterValue(layout.containsKey(name) ? layout.get(name) : paint.get(name));
    }

    boolean isVisible() {
        // Only the literal "none" hides a layer; a visibility expression counts as visible.
        return !"none".equals(nativeGetVisibility());
    }

    /**
     * Values go through MapJson.toJson, so an Object[] expression is stored as a JsonArray and
     * value later hands it back as a JsonArray or a typed array.
     */
    static void put(Map<String, JsonElement> m, String name, Object value) {
        // null unsets a property, as in mbgl
        if (value == null) m.remove(name); else m.put(name, MapJson.toJson(value));
    }

    @Implementation protected String nativeGetId() { return id; }
    @Implementation protected String nativeGetSourceId() { return sourceId; }
    @Implementation protected String nativeGetSourceLayer() { return sourceLayer; }
    @Implementation protected void nativeSetSourceLayer(String s) { sourceLayer = s; }
    @Implementation protected void nativeSetLayoutProperty(String name, Object value) { put(layout, name, value); }
    @Implementation protected void nativeSetPaintProperty(String name, Object value) { put(paint, name, value); }
    /**
     * A null array clears the filter; anything else is kept as JSON for MapFilter.
     */
    @Implementation protected void nativeSetFilter(Object[] f) { filter = f == null ? null : MapJson.toJson(f); }
    @Implementation protected JsonElement nativeGetFilter() { return filter; }
    @Implementation protected float nativeGetMinZoom() { return minZoom; }
    @Implementation protected float nativeGetMaxZoom() { return maxZoom; }
    @Implementation protected void nativeSetMinZoom(float z) { minZoom = z; }
    @Implementation protected void nativeSetMaxZoom(float z) { maxZoom = z; }

    @Implementation
    protected Object nativeGetVisibility() {
        Object v = value("visibility");
        // An unset visibility is reported as "visible", the default the SDK expects.
        return v == null ? "visible" : v;
    }
}
