// Stands in for the native map of MapLibre 9.4.0 (mbgl behind com.mapbox.mapboxsdk.maps.NativeMapView), which
// renders with native GL and can't run on the JVM. Test and example code only; the library ships no stand-in.
package stubs.maplibre;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Image;
import com.mapbox.mapboxsdk.style.layers.BackgroundLayer;
import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.HeatmapLayer;
import com.mapbox.mapboxsdk.style.layers.HillshadeLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.CannotAddSourceException;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.VectorSource;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * One map: style loading (JSON, or a URL served from STYLE_URLS, asset:// or file://) with the
 * callbacks native code makes, the style's sources and layers (read from the style JSON or added
 * later), images, a flat Web-Mercator camera and projection (512-px tiles, bearing honoured, pitch
 * kept but not drawn), and queryRenderedFeatures as a hit test on the GeoJSON of visible layers.
 * Nothing is drawn; vector tiles and http(s) URLs are never fetched.
 */
@Implements(className = "com.mapbox.mapboxsdk.maps.NativeMapView", isInAndroidSdk = false)
public class ShadowNativeMapView {
    /** Text served for a URL (a style URL, or a GeoJSON source's data URL); a test or the example fills it. */
    public static final Map<String, String> STYLE_URLS = new HashMap<>();
    /**
     * The world's pixel width at zoom 0. scale() doubles it per zoom level, so zoom 1 gives 1024
     * px.
     */
    static final double TILE = 512.0;
    /** How far (dp) from a point or line a tap still hits it, standing in for a symbol's or line's drawn size. */
    static final double HIT_RADIUS = 12.0;

    /**
     * The NativeMapView that every callback is invoked on.
     */
    @RealObject Object realMap;

    /**
     * The last style that parsed. A failed load returns before this is assigned, so the previous
     * style stays.
     */
    String styleJson = "";
    String styleUrl = "";
    /**
     * False from the start of load until the posted finish block runs.
     */
    boolean fullyLoaded;
    /**
     * Sources are keyed by id in insertion order. The layers list runs bottom to top, so the query
     * walks it from the end.
     */
    final Map<String, Source> sources = new LinkedHashMap<>();
    final List<Layer> layers = new ArrayList<>();
    final Map<String, Image> images = new LinkedHashMap<>();

    // camera, in the native map's units (dp)
    double lat;
    double lon;
    /**
     * Latitude, longitude and zoom are 0 until the style or a camera call sets them.
     */
    double zoom;
    double bearing;
    double pitch;
    double minZoom = 0;
    /**
     * The zoom and pitch bounds below are applied by setCamera and by the bounds fit.
     */
    double maxZoom = 25.5;
    double minPitch = 0;
    double maxPitch = 60;
    /**
     * Set by nativeResizeView. Until then both are 0, so the view's center pixel is (0, 0).
     */
    int width;
    int height;
    /**
     * Set by the first setCamera and never cleared, so later style loads no longer move the
     * camera.
     */
    boolean cameraMoved;
    /**
     * Set by nativeDestroy; callback checks it before every call.
     */
    boolean destroyed;

    /** Forgets the served style URLs; tests call it in @After. */
    public static void reset() {
        // Only the served URLs are static; everything else belongs to each map's shadow.
        STYLE_URLS.clear();
    }

    // ---- style ----
    @Implementation protected String nativeGetStyleJson() { return styleJson; }
    @Implementation protected String nativeGetStyleUrl() { return styleUrl; }
    @Implementation protected boolean nativeIsFullyLoaded() { return fullyLoaded; }

    @Implementation
    protected void nativeSetStyleJson(String json) {
        // The URL is cleared, so a JSON style reports no URL.
        styleUrl = "";
        load(json);
    }

    @Implementation
    protected void nativeSetStyleUrl(String url) {
        styleUrl = url;
        // resolve gives null for an unreachable URL, and load then reports a failure naming
        // styleUrl.
        load(resolve(url));
    }

    /** The text at a URL this host can reach: STYLE_URLS, asset:// or file://; null for anything else. */
    static String resolve(String url) {
        if (STYLE_URLS.containsKey(url)) return STYLE_URLS.get(url);
        try {
            if (url.startsWith("asset://")) {
                try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring(8))) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            if (url.startsWith("file://")) return Files.readString(Path.of(url.substring(7)));
        } catch (Exception e) {
            // A failed read is reported the same way as an unreachable URL.
            return null;
        }
        return null;
    }

    void load(String json) {
        fullyLoaded = false;
        // Called synchronously, before the JSON is even parsed.
        callback("onWillStartLoadingMap");
        JsonObject style;
        try {
            // Valid JSON that is not an object makes getAsJsonObject throw, and the catch below
            // turns it into a failed load.
            style = json == null ? null : JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            style = null;
        }
        if (style == null) {
            String why = json == null ? "style URL not reachable: " + styleUrl : "style JSON does not parse";
            // The failure is posted, and the previous sources, layers and images are kept because
            // the return comes before they are cleared.
            post(() -> callback("onDidFailLoadingMap", why));
            return;
        }
        styleJson = json;
        sources.clear();
        // Layers added earlier are dropped from the map, but their PEERS entries remain.
        layers.clear();
        images.clear();
        if (style.has("sources")) {
            for (Map.Entry<String, JsonElement> e : style.getAsJsonObject("sources").entrySet()) {
                sources.put(e.getKey(), sourceFromJson(e.getKey(), e.getValue().getAsJsonObject()));
            }
        }
        if (style.has("layers")) {
            // Layers keep the style's order, first at the bottom.
            for (JsonElement l : style.getAsJsonArray("layers")) layers.add(layerFromJson(l.getAsJsonObject()));
        }
        // like mbgl: the style's own camera applies only while nobody has moved the camera
        if (!cameraMoved && (style.has("center") || style.has("zoom"))) {
            callback("onCameraWillChange", false);
            if (style.has("center")) {
                // A style's center is [longitude, latitude].
                lon = style.getAsJsonArray("center").get(0).getAsDouble();
                lat = style.getAsJsonArray("center").get(1).getAsDouble();
            }
            if (style.has("zoom")) zoom = style.get("zoom").getAsDouble();
            callback("onCameraDidChange", false);
        }
        // native code reports the loaded style and the first full render later, on the main thread
        post(() -> {
            fullyLoaded = true;
            callback("onDidFinishLoadingStyle");
            callback("onWillStartRenderingMap");
            callback("onWillStartRenderingFrame");
            callback("onDidFinishRenderingFrame", true);
            callback("onDidFinishLoadingMap");
            callback("onDidFinishRenderingMap", true);
            callback("onDidBecomeIdle");
        });
    }

    Source sourceFromJson(String id, JsonObject s) {
        String type = s.has("type") ? s.get("type").getAsString() : "";
        // Every type other than geojson and vector, raster-dem for one, becomes a RasterSource.
        Class<? extends Source> c = type.equals("geojson") ? GeoJsonSource.class
                : type.equals("vector") ? VectorSource.class : RasterSource.class;
        // Built through the constructor that takes a native pointer, passing 0; no initialize
        // runs, hence the id is set on the shadow below.
        Source src = ReflectionHelpers.callConstructor(c, ClassParameter.from(long.class, 0L));
        ShadowSource sh = Shadow.extract(src);
        sh.id = id;
        JsonElement data = s.get("data");
        if (src instanceof GeoJsonSource && data != null) {
            // inline GeoJSON, or a URL this host can reach
            String text = data.isJsonPrimitive() ? resolve(data.getAsString()) : null;
            // String data is a URL. When it resolves, its text is parsed; otherwise, an http(s)
            // URL among them, the source stays empty. Object data is the GeoJSON itself.
            JsonElement geoJson = data.isJsonPrimitive() ? (text == null ? null : JsonParser.parseString(text)) : data;
            if (geoJson != null) ((ShadowGeoJsonSource) sh).features = new ArrayList<>(MapJson.parseGeoJson(geoJson).features());
        }
        return src;
    }

    static final Map<String, Class<? extends Layer>> LAYER_TYPES = Map.of(
            "symbol", SymbolLayer.class, "fill", FillLayer.class, "line", LineLayer.class,
            "fill-extrusion", FillExtrusionLayer.class, "circle", CircleLayer.class,
            "heatmap", HeatmapLayer.class, "raster", RasterLayer.class, "background", BackgroundLayer.class,
            "hillshade", HillshadeLayer.class);

    Layer layerFromJson(JsonObject l) {
        // An unknown type becomes a BackgroundLayer. It keeps its place in the order, but it is
        // queried only if its source is GeoJSON.
        Class<? extends Layer> c = LAYER_TYPES.getOrDefault(l.get("type").getAsString(), BackgroundLayer.class);
        Layer layer = ReflectionHelpers.callConstructor(c, ClassParameter.from(long.class, 0L));
        ShadowLayer sh = Shadow.extract(layer);
        sh.initFromJson(l);
        return layer;
    }

    // ---- sources ----
    @Implementation protected Source[] nativeGetSources() { return sources.values().toArray(new Source[0]); }
    @Implementation protected Source nativeGetSource(String id) { return sources.get(id); }

    @Implementation
    protected void nativeAddSource(Source source, long ptr) {
        String id = source.getId();
        // A duplicate id throws the SDK's exception type, and the first source stays.
        if (sources.containsKey(id)) throw new CannotAddSourceException("Source " + id + " already exists");
        sources.put(id, source);
    }

    // ---- layers ----
    @Implementation protected Layer[] nativeGetLayers() { return layers.toArray(new Layer[0]); }

    @Implementation
    protected Layer nativeGetLayer(String id) {
        int i = indexOf(id);
        return i < 0 ? null : layers.get(i);
    }

    int indexOf(String id) {
        // A linear search by getId.
        for (int i = 0; i < layers.size(); i++) if (id.equals(layers.get(i).getId())) return i;
        return -1;
    }

    /** addLayer and addLayerBelow: on top, or below the layer named `before`. */
    @Implementation
    protected void nativeAddLayer(long ptr, String before) {
        Layer l = ShadowLayer.byPtr(ptr);
        // Unregistered pointers fail here, for example a layer created before ShadowLayer.reset.
        if (l == null) throw new CannotAddLayerException("no layer with pointer " + ptr);
        if (indexOf(l.getId()) >= 0) throw new CannotAddLayerException("Layer " + l.getId() + " already exists");
        int i = before == null ? -1 : indexOf(before);
        // A before id that isn't found adds the layer on top, with no error. Example: [a, b] with
        // before "b" becomes [a, new, b].
        if (i < 0) layers.add(l); else layers.add(i, l);
    }

    // ---- images ----
    @Implementation
    protected void nativeAddImages(Image[] imgs) {
        // Images are keyed by their name field, so an image with the same name replaces the old
        // one.
        for (Image i : imgs) images.put(ReflectionHelpers.getField(i, "name"), i);
    }

    @Implementation
    protected Bitmap nativeGetImage(String name) {
        Image i = images.get(name);
        if (i == null) return null;
        int w = ReflectionHelpers.getField(i, "width");
        int h = ReflectionHelpers.getField(i, "height");
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The buffer must hold width * height * 4 bytes for ARGB_8888.
        bm.copyPixelsFromBuffer(ByteBuffer.wrap((byte[]) ReflectionHelpers.getField(i, "buffer")));
        return bm;
    }

    // ---- queries: the features of visible GeoJSON layers under a point, topmost layer first ----
    @Implementation
    protected Feature[] nativeQueryRenderedFeaturesForPoint(float x, float y, String[] layerIds, Object[] filter) {
        // This extra filter applies on top of each layer's own filter.
        JsonElement extra = filter == null ? null : MapJson.toJson(filter);
        // no layer ids (null or none) means every layer, as in mbgl
        List<String> only = layerIds == null || layerIds.length == 0 ? null : Arrays.asList(layerIds);
        List<Feature> hits = new ArrayList<>();
        // Walks from the end, so hits from the topmost layer come first.
        for (int i = layers.size() - 1; i >= 0; i--) {
            ShadowLayer l = Shadow.extract(layers.get(i));
            if (only != null && !only.contains(l.id)) continue;
            // The minimum zoom is inclusive and the maximum exclusive. With minzoom 10 and maxzoom
            // 14, a layer is hit at 10 and at 13.9 but not at 14.
            if (!l.isVisible() || zoom < l.minZoom || zoom >= l.maxZoom) continue;
            Source s = sources.get(l.sourceId);
            // Layers on vector or raster sources, or on no source, contribute nothing.
            if (!(s instanceof GeoJsonSource)) continue;
            for (Feature f : ((ShadowGeoJsonSource) Shadow.extract(s)).features) {
                // A feature whose source backs two matching layers is returned once per layer.
                if (MapFilter.matches(l.filter, f) && MapFilter.matches(extra, f) && hit(f.geometry(), x, y)) hits.add(f);
            }
        }
        return hits.toArray(new Feature[0]);
    }

    /** A tap also asks for the SDK's old annotations (markers, polylines); the map code adds none. */
    @Implementation protected long[] nativeQueryPointAnnotations(RectF rect) { return new long[0]; }
    /**
     * Both annotation queries always find nothing.
     */
    @Implementation protected long[] nativeQueryShapeAnnotations(RectF rect) { return new long[0]; }

    boolean hit(Geometry g, double x, double y) {
        // Points and multipoints test vertex distance only, with no segments.
        if (g instanceof Point) return near(List.of((Point) g), false, x, y);
        if (g instanceof MultiPoint) return near(((MultiPoint) g).coordinates(), false, x, y);
        if (g instanceof LineString) return near(((LineString) g).coordinates(), true, x, y);
        if (g instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) g).coordinates()) if (near(line, true, x, y)) return true;
            return false;
        }
        // Polygons hit only inside, with no HIT_RADIUS margin at the edge.
        if (g instanceof Polygon) return inside(((Polygon) g).coordinates(), x, y);
        if (g instanceof MultiPolygon) {
            for (List<List<Point>> p : ((MultiPolygon) g).coordinates()) if (inside(p, x, y)) return true;
            return false;
        }
        if (g instanceof GeometryCollection) {
            // A collection is hit if any part is.
            for (Geometry part : ((GeometryCollection) g).geometries()) if (hit(part, x, y)) return true;
        }
        // A null or unrecognised geometry is never hit.
        return false;
    }

    /** Within HIT_RADIUS of one of the points, or of a segment between them. */
    boolean near(List<Point> pts, boolean line, double x, double y) {
        PointF prev = null;
        for (Point p : pts) {
            PointF q = pixelForLatLng(p.latitude(), p.longitude());
            // Distances are in view pixels after projection with the current camera.
            if (Math.hypot(q.x - x, q.y - y) <= HIT_RADIUS) return true;
            if (line && prev != null) {
                double dx = q.x - prev.x, dy = q.y - prev.y, len = dx * dx + dy * dy;
                // t is the tap's projection onto the segment, clamped to 0..1, and a repeated
                // vertex (len 0) uses t = 0. Example: for segment (0,0)-(100,0) and tap (50,10), t
                // = 0.5, the closest point is (50,0), and the distance is 10 <= 12, a hit.
                double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - prev.x) * dx + (y - prev.y) * dy) / len));
                if (Math.hypot(prev.x + t * dx - x, prev.y + t * dy - y) <= HIT_RADIUS) return true;
            }
            prev = q;
        }
        return false;
    }

    /** Inside the outer ring and in none of the holes. */
    boolean inside(List<List<Point>> rings, double x, double y) {
        for (int r = 0; r < rings.size(); r++) {
            boolean in = false;
            List<Point> ring = rings.get(r);
            // Ray casting. j trails i and starts at the last vertex, so the closing edge is tested
            // whether or not the ring repeats its first point.
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                PointF a = pixelForLatLng(ring.get(i).latitude(), ring.get(i).longitude());
                PointF b = pixelForLatLng(ring.get(j).latitude(), ring.get(j).longitude());
                // The flag flips for each edge that crosses the tap's horizontal line to its
                // right; an odd count means inside. The division is reached only when a.y != b.y,
                // by the first test.
                if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) in = !in;
            }
            // The outer ring (index 0) must contain the tap, and every later ring, a hole, must
            // not. A tap inside a hole misses.
            if (in != (r == 0)) return false;
        }
        // A polygon with no rings is never hit.
        return !rings.isEmpty();
    }

    // ---- camera ----
    @Implementation protected void nativeResizeView(int w, int h) { width = w; height = h; }

    /** Unset camera values come as -1 (or NaN) and keep the current one, as in mbgl. */
    static double or(double v, double current) {
        // A requested value of exactly -1, a bearing of -1 for instance, is treated as unset as
        // well.
        return Double.isNaN(v) || v == -1 ? current : v;
    }

    void setCamera(double angle, double la, double lo, double pi, double zo) {
        // Set even when every value is unset, which stops a later style from applying its own
        // camera.
        cameraMoved = true;
        bearing = or(angle, bearing);
        lat = or(la, lat);
        lon = or(lo, lon);
        // Pitch and zoom are clamped to the current bounds (zoom 30 becomes 25.5); latitude,
        // longitude and bearing are neither clamped nor wrapped.
        pitch = Math.max(minPitch, Math.min(maxPitch, or(pi, pitch)));
        zoom = Math.max(minZoom, Math.min(maxZoom, or(zo, zoom)));
    }

    /** A change without animation: the callbacks come at once, the frame that shows it later. */
    void jump(double angle, double la, double lo, double pi, double zo) {
        // Both change callbacks come synchronously with animated false; only the frame waits for
        // the main looper.
        callback("onCameraWillChange", false);
        setCamera(angle, la, lo, pi, zo);
        callback("onCameraDidChange", false);
        post(this::frame);
    }

    /** Animations end at once; the did-change callback (which Transform waits for) comes on the main looper. */
    void animate(double angle, double la, double lo, double pi, double zo) {
        // The camera takes its end values at once, so the getters show them before the posted
        // callbacks run.
        callback("onCameraWillChange", true);
        setCamera(angle, la, lo, pi, zo);
        post(() -> {
            callback("onCameraIsChanging");
            callback("onCameraDidChange", true);
            frame();
        });
    }

    /** A fully rendered frame after a change (MapboxMap refreshes its cached camera on it), then idle. */
    void frame() {
        callback("onWillStartRenderingFrame");
        callback("onDidFinishRenderingFrame", true);
        callback("onDidBecomeIdle");
    }

    void change(long duration, double angle, double la, double lo, double pi, double zo) {
        // A duration of 0 or less jumps; anything longer animates.
        if (duration > 0) animate(angle, la, lo, pi, zo); else jump(angle, la, lo, pi, zo);
    }

    @Implementation
    protected void nativeJumpTo(double angle, double la, double lo, double pi, double zo, double[] insets) {
        // Insets are not used.
        jump(angle, la, lo, pi, zo);
    }

    @Implementation
    protected void nativeEaseTo(double angle, double la, double lo, long duration, double pi, double zo, double[] insets, boolean easing) {
        // Duration and easing are not used; easeTo always animates, even with duration 0.
        animate(angle, la, lo, pi, zo);
    }

    @Implementation
    protected void nativeFlyTo(double angle, double la, double lo, long duration, double pi, double zo, double[] insets) {
        animate(angle, la, lo, pi, zo);
    }

    @Implementation
    protected void nativeMoveBy(double dx, double dy, long duration) {
        // The new center is the pixel the view center would come from when the content moves by
        // (dx, dy). With width 400 and dx 100, the center moves to what was x = 100, 100 px west
        // when bearing is 0.
        LatLng c = latLngForPixel(width / 2.0 - dx, height / 2.0 - dy);
        change(duration, Double.NaN, c.getLatitude(), c.getLongitude(), Double.NaN, Double.NaN);
    }

    @Implementation
    protected void nativeSetZoom(double z, double cx, double cy, long duration) {
        // The anchor cx, cy is not used; zoom changes around the current center.
        change(duration, Double.NaN, Double.NaN, Double.NaN, Double.NaN, z);
    }

    @Implementation
    protected void nativeSetBearing(double b, long duration) {
        change(duration, b, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }

    @Implementation
    protected void nativeSetBearingXY(double b, double cx, double cy, long duration) {
        // The anchor is not used; the bearing turns about the current center.
        change(duration, b, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }

    @Implementation
    protected void nativeSetPitch(double p, long duration) {
        change(duration, Double.NaN, Double.NaN, Double.NaN, p, Double.NaN);
    }

    /** mbgl turns the map back to north with a short animation. */
    @Implementation
    protected void nativeResetNorth() {
        // Always animated, so the did-change callback comes on the main looper.
        animate(0, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }

    @Implementation
    protected CameraPosition nativeGetCameraPosition() {
        // Padding is always reported as zero.
        return new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(zoom).bearing(bearing).tilt(pitch)
                .padding(new double[] {0, 0, 0, 0}).build();
    }

    @Implementation protected LatLng nativeGetLatLng() { return new LatLng(lat, lon); }
    @Implementation protected double nativeGetZoom() { return zoom; }
    @Implementation protected double nativeGetBearing() { return bearing; }
    @Implementation protected double nativeGetPitch() { return pitch; }
    /**
     * The bound setters don't clamp the current camera; they apply from the next setCamera on.
     */
    @Implementation protected void nativeSetMinZoom(double z) { minZoom = z; }
    @Implementation protected double nativeGetMinZoom() { return minZoom; }
    @Implementation protected void nativeSetMaxZoom(double z) { maxZoom = z; }
    @Implementation protected double nativeGetMaxZoom() { return maxZoom; }
    @Implementation protected void nativeSetMinPitch(double p) { minPitch = p; }
    @Implementation protected double nativeGetMinPitch() { return minPitch; }
    @Implementation protected void nativeSetMaxPitch(double p) { maxPitch = p; }
    @Implementation protected double nativeGetMaxPitch() { return maxPitch; }

    /** The camera that shows the bounds inside the view less the padding (bearing not counted in the fit). */
    @Implementation
    protected CameraPosition nativeGetCameraForLatLngBounds(LatLngBounds b, double top, double left, double bottom, double right, double bear, double tilt) {
        // World units run 0..1 at zoom 0; y grows southward, so y1 (north) is smaller than y2.
        double x1 = mx(b.getLonWest()), x2 = mx(b.getLonEast()), y1 = my(b.getLatNorth()), y2 = my(b.getLatSouth());
        // At least 1 px on each axis, so heavy padding still gives a finite ratio.
        double availW = Math.max(1, width - left - right), availH = Math.max(1, height - top - bottom);
        // The smaller ratio, so both axes fit. Example: width 512 with no padding and bounds a
        // quarter of the world wide give 512 / (512 * 0.25) = 4, so zoom 2. Bounds of zero size
        // give an infinite ratio, and the clamp below turns it into maxZoom.
        double z = Math.log(Math.min(availW / (TILE * Math.abs(x2 - x1)), availH / (TILE * Math.abs(y2 - y1)))) / Math.log(2);
        z = Math.max(minZoom, Math.min(maxZoom, z));
        // The target is the midpoint in Mercator space, not the latitude midpoint. A bearing or
        // tilt of -1 or NaN keeps the current one.
        return new CameraPosition.Builder().target(new LatLng(lat((y1 + y2) / 2), lon((x1 + x2) / 2))).zoom(z)
                .bearing(or(bear, bearing)).tilt(or(tilt, pitch)).build();
    }

    // ---- projection: Web Mercator, world size 0..1 at zoom 0 ----
    static double mx(double lon) { return (lon + 180.0) / 360.0; }

    static double my(double lat) {
        // Latitude is clamped to ±85.0511, where the projected world is square, so the logarithm
        // stays finite near the poles. my(0) is 0.5, and the value shrinks toward the north.
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double lon(double x) { return x * 360.0 - 180.0; }

    /**
     * The inverse of my for y in 0..1.
     */
    static double lat(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))); }

    /**
     * The world's pixel size at the current zoom: 512 at zoom 0, 1024 at zoom 1.
     */
    double scale() { return TILE * Math.pow(2, zoom); }

    PointF pixelForLatLng(double la, double lo) {
        // Pixel offsets from the camera target, rotated by -bearing and moved to the view center.
        // Example: zoom 0, a 512 x 512 view, camera at 0,0: longitude 90 has mx 0.75, so dx = 128
        // and x = 384.
        double dx = (mx(lo) - mx(lon)) * scale(), dy = (my(la) - my(lat)) * scale();
        double r = Math.toRadians(-bearing), c = Math.cos(r), s = Math.sin(r);
        return new PointF((float) (width / 2.0 + dx * c - dy * s), (float) (height / 2.0 + dx * s + dy * c));
    }

    LatLng latLngForPixel(double x, double y) {
        double dx = x - width / 2.0, dy = y - height / 2.0;
        // The inverse of pixelForLatLng: the pixel offset is rotated back by +bearing and then
        // added to the target in world units.
        double r = Math.toRadians(bearing), c = Math.cos(r), s = Math.sin(r);
        double ux = dx * c - dy * s, uy = dx * s + dy * c;
        return new LatLng(lat(my(lat) + uy / scale()), lon(mx(lon) + ux / scale()));
    }

    @Implementation protected PointF nativePixelForLatLng(double la, double lo) { return pixelForLatLng(la, lo); }
    @Implementation protected LatLng nativeLatLngForPixel(float x, float y) { return latLngForPixel(x, y); }

    @Implementation
    protected double nativeGetMetersPerPixelAtLatitude(double la, double z) {
        // The equator's length (2π times 6378137 m) scaled by cos(latitude) and divided by the
        // world's pixel width. At zoom 0 and latitude 0 this gives about 78271.5 m per pixel.
        return Math.cos(Math.toRadians(la)) * 2 * Math.PI * 6378137.0 / (TILE * Math.pow(2, z));
    }

    /** A destroyed map makes no more callbacks. */
    @Implementation
    protected void nativeDestroy() {
        // Posted callbacks still run, but callback returns at once.
        destroyed = true;
    }

    // ---- the callbacks native code makes into NativeMapView (private methods there) ----
    void callback(String method, Object... args) {
        if (destroyed) return;
        // Arguments decide the signature: none, one boolean, or one String, which covers every
        // call made here.
        if (args.length == 0) {
            ReflectionHelpers.callInstanceMethod(realMap, method);
        } else if (args[0] instanceof Boolean) {
            ReflectionHelpers.callInstanceMethod(realMap, method, ClassParameter.from(boolean.class, args[0]));
        } else {
            ReflectionHelpers.callInstanceMethod(realMap, method, ClassParameter.from(String.class, args[0]));
        }
    }

    static void post(Runnable r) {
        // On the main looper, so under Robolectric the posted work runs only when the test lets
        // that looper run.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
