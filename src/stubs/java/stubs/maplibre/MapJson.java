// Part of the stand-in for MapLibre 9.4.0's native map (mbgl): the conversions that its JNI layer makes
// between Java values and style JSON. Test and example code only; the library ships no stand-in.
package stubs.maplibre;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryAdapterFactory;
import com.mapbox.geojson.gson.GeoJsonAdapterFactory;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/** Conversions between the values the SDK hands to native code (Object[], Float, String...) and JSON. */
final class MapJson {
    /** First elements that make a JSON array an expression rather than a literal list of strings. */
    private static final Set<String> OPERATORS = Set.of(
            "literal", "get", "has", "concat", "format", "case", "match", "coalesce", "step", "interpolate",
            "to-string", "string", "array", "image");

    /**
     * Only static helpers; never instantiated.
     */
    private MapJson() {}

    /** Object[] (an expression or filter from Expression.toArray()), numbers, strings, booleans, maps -> JSON. */
    static JsonElement toJson(Object v) {
        // Java null becomes JSON null, so a null slot keeps its place inside an expression array.
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        // Recurses, so a nested expression such as ["==", ["get", "a"], 1] becomes nested JSON
        // arrays.
        if (v instanceof Object[]) {
            JsonArray a = new JsonArray();
            for (Object o : (Object[]) v) a.add(toJson(o));
            return a;
        }
        if (v instanceof float[]) {
            JsonArray a = new JsonArray();
            // Each float is added as a number, so a float[] such as an offset [0, 1.5] becomes a
            // numeric JSON array.
            for (float f : (float[]) v) a.add(f);
            return a;
        }
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Map) {
            JsonObject o = new JsonObject();
            // Keys are turned into strings with String.valueOf; values are converted recursively.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.add(String.valueOf(e.getKey()), toJson(e.getValue()));
            return o;
        }
        // Anything else, Strings included, is stored as the text String.valueOf gives for it.
        return new JsonPrimitive(String.valueOf(v));
    }

    /**
     * What the native property getters hand back: literals as Java values (Float, String, Boolean,
     * Float[], String[]), expressions as a JsonArray.
     */
    static Object toGetterValue(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            // Every numeric literal comes back as Float, so a stored 2 reads back as 2.0f.
            if (p.isNumber()) return p.getAsFloat();
            return p.getAsString();
        }
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            boolean numbers = true, strings = true;
            for (JsonElement x : a) {
                // An array counts as numeric or as strings only if every element is that kind of
                // primitive; mixed arrays fall through unchanged.
                numbers &= x.isJsonPrimitive() && x.getAsJsonPrimitive().isNumber();
                strings &= x.isJsonPrimitive() && x.getAsJsonPrimitive().isString();
            }
            // Example: [0, 1.5] becomes Float[] {0.0f, 1.5f}. An empty array is not converted and
            // comes back as the JsonArray.
            if (a.size() > 0 && numbers) {
                Float[] f = new Float[a.size()];
                for (int i = 0; i < f.length; i++) f[i] = a.get(i).getAsFloat();
                return f;
            }
            // A string array whose head is in OPERATORS stays an expression: ["get", "name"] comes
            // back as a JsonArray, while ["Open Sans", "Arial"] becomes a String[]. A string array
            // with any other head is treated as a literal list.
            if (a.size() > 0 && strings && !OPERATORS.contains(a.get(0).getAsString())) {
                String[] s = new String[a.size()];
                for (int i = 0; i < s.length; i++) s[i] = a.get(i).getAsString();
                return s;
            }
        }
        // Objects, expressions and mixed or empty arrays are handed back as the JSON tree itself.
        return e;
    }

    /** A GeoJSON tree (a FeatureCollection, a Feature or a bare geometry) -> FeatureCollection. */
    static FeatureCollection parseGeoJson(JsonElement e) {
        // A JSON array or primitive yields an empty collection rather than an error.
        if (!e.isJsonObject()) return FeatureCollection.fromFeatures(new ArrayList<>());
        JsonObject o = e.getAsJsonObject();
        // A missing type gives the empty string, so the object is read as a geometry below.
        String type = o.has("type") ? o.get("type").getAsString() : "";
        String s = o.toString();
        if (type.equals("FeatureCollection")) return FeatureCollection.fromJson(s);
        if (type.equals("Feature")) return FeatureCollection.fromFeature(Feature.fromJson(s));
        // Anything that is neither a FeatureCollection nor a Feature is read as a geometry. The
        // adapters are registered so that Gson can pick the concrete geometry class for the
        // abstract Geometry type. The result is wrapped in a single feature with no properties.
        Geometry g = new GsonBuilder()
                .registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
                .registerTypeAdapterFactory(GeometryAdapterFactory.create())
                .create().fromJson(s, Geometry.class);
        return FeatureCollection.fromFeature(Feature.fromGeometry(g));
    }
}
