/*
 * Parses the content zip into plain Gson-filled objects and then links them. read parses the first
 * .json entry, and Gson fills fields by name but skips the transient back references. link then
 * sets those references: building to site, level to building, and each placed item and geofence to
 * its level and, for geofences, its site. The lookups are linear scans that return the first match
 * or null, and config resolves one configuration key with factor precedence. link is private and
 * only read calls it, so content obtained any other way has null lvl and site fields.
 */
package stubs.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stands in for the native core's content store: the site content the core reads from the content zip that
 * {@code Pointr.with} copies into filesDir. The format is this stand-in's own: the zip holds one JSON document
 * (see example/resources/PointrContent.json) with
 * <ul>
 *   <li>{@code configuration}: values by section ({@code sdk}, {@code positionManager}, ...) and key;
 *       {@code factorConfigurations}: per-factor overrides by factor id, section and key;</li>
 *   <li>{@code sites}: id, externalId, title, bounds, buildings (id, externalId, title, bounds, defaultLevel,
 *       levels with index and title), obstacles (ids of the graph nodes an obstacle closes; present, even empty,
 *       once the site has obstacle content);</li>
 *   <li>{@code pois}: id, name, type, description, keywords, extraData, imageUrl, iconUrl, building, level,
 *       lat, lon, optional triggerRadius in metres;</li>
 *   <li>{@code graph}: nodes (id, building, level, lat, lon, type, optional portal group) and edges (pairs of
 *       node ids, walkable both ways);</li>
 *   <li>{@code geofences}: id, title, building/level (absent: any level), circle centre and radius, events
 *       (id, type 0 enter / 1 exit, title, message, url, dwellSeconds, internal);</li>
 *   <li>{@code beacons}: uuid, major, minor, txPower, building, level, lat, lon.</li>
 * </ul>
 * Positions are plain WGS84 degrees; a level is known by its building and index.
 */
final class Content {
    /**
     * Maps section name to key to raw JSON value; conversion to number, boolean, string or list
     * happens only in the configuration section getters.
     */
    Map<String, Map<String, JsonElement>> configuration = new HashMap<>();
    /**
     * Keyed by the factor id as a string, since JSON object keys are strings; config converts its
     * Integer with String.valueOf before the lookup.
     */
    Map<String, Map<String, Map<String, JsonElement>>> factorConfigurations = new HashMap<>();
    List<Site> sites = new ArrayList<>();
    List<Poi> pois = new ArrayList<>();
    Graph graph = new Graph();
    List<Geofence> geofences = new ArrayList<>();
    List<Beacon> beacons = new ArrayList<>();

    static final class Bounds {
        double north, east, south, west;

        /**
         * All four edges are inclusive: with north 51.6 and south 51.5, a point at latitude
         * exactly 51.6 is inside.
         */
        boolean contains(double lat, double lon) {
            return lat <= north && lat >= south && lon <= east && lon >= west;
        }
    }

    static final class Site {
        int id;
        String externalId, title;
        Bounds bounds;
        List<Building> buildings = new ArrayList<>();
        /**
         * Has no initializer, so it stays null when the JSON omits obstacles, as opposed to an
         * empty list when the JSON gives an empty array.
         */
        List<String> obstacles;
    }

    static final class Building {
        int id;
        String externalId, title;
        Bounds bounds;
        int defaultLevel;
        List<Level> levels = new ArrayList<>();
        /**
         * Gson skips transient fields, so this is never read from JSON; link sets it to the site
         * whose buildings list holds this building.
         */
        transient Site site;
    }

    static final class Level {
        int index;
        String title;
        transient Building building;
    }

    /** Anything with a place: POIs, graph nodes, beacons. */
    abstract static class Placed {
        /**
         * building holds a building id and level a level index within it; link turns the pair into
         * lvl through level(building, level).
         */
        int building, level;
        double lat, lon;
        /**
         * Stays null when the building id or level index matches nothing in the content.
         */
        transient Level lvl;

        Loc loc() {
            return Loc.at(lat, lon, lvl);
        }
    }

    static final class Poi extends Placed {
        String id, externalId, name, type, description, imageUrl, iconUrl;
        List<String> keywords = new ArrayList<>();
        Map<String, String> extraData = new LinkedHashMap<>();
        /**
         * Reads as 0 when the JSON omits it.
         */
        double triggerRadius;
    }

    static final class Node extends Placed {
        String id, type, portal;
    }

    static final class Graph {
        List<Node> nodes = new ArrayList<>();
        List<List<String>> edges = new ArrayList<>();
    }

    static final class Geofence {
        int id;
        String title;
        /**
         * Boxed so that a missing building or level stays null, which link treats as any level by
         * leaving lvl null.
         */
        Integer building, level;
        double lat, lon, radius;
        List<GeofenceEventDef> events = new ArrayList<>();
        /**
         * Set by link from the centre point through siteAt, not from the building id.
         */
        transient Site site;
        transient Level lvl;

        Loc loc() {
            // Loc.at gets only the position and level; the site and radius are added to the result
            // afterwards.
            Loc loc = Loc.at(lat, lon, lvl);
            loc.site = site;
            loc.radius = radius;
            return loc;
        }
    }

    static final class GeofenceEventDef {
        int id, type, dwellSeconds;
        String title, message, url;
        boolean internal;
    }

    static final class Beacon extends Placed {
        String uuid;
        int major, minor;
        /**
         * Because Gson builds a Beacon with its no-argument constructor, this initializer value is
         * kept whenever the JSON entry has no txPower.
         */
        int txPower = -59;
    }

    /** Reads the first JSON entry of the content zip; an absent or unreadable zip gives empty content. */
    static Content read(File zip) {
        Content content = null;
        if (zip.isFile()) {
            try (ZipFile file = new ZipFile(zip)) {
                // Only the first entry whose name ends in .json is parsed, and the break also
                // applies when Gson returns null for an empty entry.
                for (ZipEntry entry : Collections.list(file.entries())) {
                    if (entry.getName().endsWith(".json")) {
                        try (Reader reader = new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)) {
                            content = new Gson().fromJson(reader, Content.class);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception, including a malformed zip or malformed JSON, is logged instead of
                // propagated.
                NativeCore.log(4, "Content", "Unreadable content " + zip + ": " + e);
            }
        } else {
            NativeCore.log(3, "Content", "No content at " + zip);
        }
        // Covers a missing file, no .json entry, an empty entry and a parse failure, so read
        // always returns a non-null, linked Content.
        if (content == null) content = new Content();
        // Runs on parsed and empty content alike, so the transient references are set before any
        // lookup.
        content.link();
        return content;
    }

    private void link() {
        for (Site site : sites) {
            for (Building building : site.buildings) {
                building.site = site;
                for (Level level : building.levels) level.building = building;
            }
        }
        // POIs, graph nodes and beacons share Placed, so a single pass resolves the levels of all
        // three.
        List<Placed> placed = new ArrayList<>(pois);
        placed.addAll(graph.nodes);
        placed.addAll(beacons);
        for (Placed p : placed) p.lvl = level(p.building, p.level);
        for (Geofence g : geofences) {
            // A geofence whose centre lies outside every site's bounds gets a null site.
            g.site = siteAt(g.lat, g.lon);
            // If either id is missing, lvl stays null, which is the any-level case.
            g.lvl = g.building == null || g.level == null ? null : level(g.building, g.level);
        }
    }

    Site site(int id) {
        for (Site s : sites) if (s.id == id) return s;
        return null;
    }

    Building building(int id) {
        // Searches buildings across every site and returns the first matching id in list order.
        for (Site s : sites) for (Building b : s.buildings) if (b.id == id) return b;
        return null;
    }

    /**
     * Returns null when the building is unknown or has no level with that index, so level(7, 2) on
     * a building whose levels are 0 and 1 gives null.
     */
    Level level(int buildingId, int index) {
        Building b = building(buildingId);
        if (b == null) return null;
        for (Level l : b.levels) if (l.index == index) return l;
        return null;
    }

    Site siteAt(double lat, double lon) {
        // Sites without bounds are skipped, and where bounds overlap the first site in list order
        // wins.
        for (Site s : sites) if (s.bounds != null && s.bounds.contains(lat, lon)) return s;
        return null;
    }

    Poi poi(String id) {
        for (Poi p : pois) if (p.id.equals(id)) return p;
        return null;
    }

    Node node(String id) {
        for (Node n : graph.nodes) if (n.id.equals(id)) return n;
        return null;
    }

    Geofence geofence(String id) {
        // Geofence ids are ints in the JSON but are looked up by string: geofence("12") matches id
        // 12, while "012" matches nothing.
        for (Geofence g : geofences) if (String.valueOf(g.id).equals(id)) return g;
        return null;
    }

    Beacon beacon(String uuid, int major, int minor) {
        for (Beacon b : beacons) {
            // The UUID comparison ignores case, so the upper-case and lower-case forms of the same
            // UUID match; major and minor must be equal.
            if (b.uuid.equalsIgnoreCase(uuid) && b.major == major && b.minor == minor) return b;
        }
        return null;
    }

    /** The configuration value of a key: the factor's override, else the global value; null if neither. */
    JsonElement config(Integer factor, String section, String key) {
        // If factor 3 overrides sdk.x, config(3, "sdk", "x") returns that override, config(null,
        // "sdk", "x") returns the global value, and config(3, "sdk", "y") falls through to the
        // global y.
        if (factor != null) {
            Map<String, Map<String, JsonElement>> overrides = factorConfigurations.get(String.valueOf(factor));
            Map<String, JsonElement> values = overrides == null ? null : overrides.get(section);
            // A factor's section map that lacks the key falls through to the global value, so a
            // factor lists only the keys it changes.
            if (values != null && values.containsKey(key)) return values.get(key);
        }
        Map<String, JsonElement> values = configuration.get(section);
        return values == null ? null : values.get(key);
    }
}
