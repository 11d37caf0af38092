/*
 * Robolectric shadows that implement the library's native methods in Java over the core's objects.
 * Each method receives a CppSharedPtr: NativeCore.of resolves it to a core object and
 * NativeCore.locOf resolves that to its Loc, while NativeCore.wrap and NativeCore.ptr go the other
 * way, producing library objects or pointers. The position and geofence managers read the
 * positioning state of the NativeCore behind their pointer and register listeners through it.
 * Locations serialize to Gson JSON that names the site and building by id and the level by index,
 * and deserializing resolves these against the current NativeCore's content, so a core with loaded
 * content must exist first.
 */
package stubs.core;

import com.brabevel.core.util.CppSharedPtr;
import com.google.gson.Gson;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native location, geometry, positioning and geofencing objects (library "multiplatform"):
 * LocationAware, Location, CalculatedLocation, Feature, Geometry, GeoPoint, GeoCircle, PositionManagerImpl,
 * GeofenceManagerImpl, Geofence and GeofenceEvent. Locations serialize to a small JSON document naming their level
 * by building and index.
 */
public final class LocationShadows {
    private LocationShadows() {}

    /**
     * Package prefix for the geometry classes that wrap and enumConstant look up by name.
     */
    private static final String GEOMETRY = "com.brabevel.core.geometry.";

    /**
     * Shadows are bound by class name, so the library classes need not be on the compile class
     * path.
     */
    @Implements(className = "com.brabevel.core.positioning.model.LocationAware", isInAndroidSdk = false)
    public static class ShadowLocationAware {
        @Implementation
        protected Object getLocation0(CppSharedPtr p) {
            // Any location-aware object, whether a location, POI, node or geofence, is resolved to
            // its Loc and handed back as a Location handle.
            return NativeCore.wrap("com.brabevel.core.positioning.model.Location", NativeCore.locOf(NativeCore.of(p)));
        }
    }

    @Implements(className = "com.brabevel.core.positioning.model.Location", isInAndroidSdk = false)
    public static class ShadowLocation extends ShadowLocationAware {
        @Implementation protected double getLat0(CppSharedPtr p) { return loc(p).lat; }
        @Implementation protected double getLon0(CppSharedPtr p) { return loc(p).lon; }
        @Implementation protected boolean isValid0(CppSharedPtr p) { return loc(p).isValid(); }
        @Implementation protected boolean isGeoValid0(CppSharedPtr p) { return loc(p).isGeoValid(); }
        /**
         * A location with no site, building or level gives a null pointer instead of a pointer to
         * nothing.
         */
        @Implementation protected CppSharedPtr getSite0(CppSharedPtr p) { return orNull(loc(p).site); }
        @Implementation protected CppSharedPtr getBuilding0(CppSharedPtr p) { return orNull(loc(p).building); }
        @Implementation protected CppSharedPtr getLevel0(CppSharedPtr p) { return orNull(loc(p).level); }
        @Implementation protected byte[] serialize0(CppSharedPtr p) { return serialize(loc(p)); }

        @Implementation
        protected static CppSharedPtr createLocation0(double lat, double lon, CppSharedPtr site, CppSharedPtr building, CppSharedPtr level) {
            // create resolves the level pointer first and then lets explicit site and building
            // pointers override what the level implies.
            return NativeCore.ptr(create(lat, lon, site, building, level));
        }

        @Implementation public static CppSharedPtr deserialize0(byte[] bytes) { return NativeCore.ptr(deserialize(bytes)); }
    }

    @Implements(className = "com.brabevel.core.positioning.model.CalculatedLocation", isInAndroidSdk = false)
    public static class ShadowCalculatedLocation extends ShadowLocation {
        @Implementation protected int getType0(CppSharedPtr p) { return loc(p).type; }
        @Implementation protected int getState0(CppSharedPtr p) { return loc(p).state; }
        @Implementation protected double getAccuracy0(CppSharedPtr p) { return loc(p).accuracy; }
        @Implementation protected double getHeading0(CppSharedPtr p) { return loc(p).heading; }
        @Implementation protected double getHeadingAccuracy0(CppSharedPtr p) { return loc(p).headingAccuracy; }
        @Implementation protected int getHeadingAccuracyClass0(CppSharedPtr p) { return loc(p).headingAccuracyClass; }
        @Implementation protected long getTimestamp0(CppSharedPtr p) { return loc(p).timestamp; }
        @Implementation protected byte[] serializeCalculatedLocation0(CppSharedPtr p) { return serialize(loc(p)); }

        @Implementation
        protected static CppSharedPtr createCalculatedLocation0(double lat, double lon, CppSharedPtr site, CppSharedPtr building,
                CppSharedPtr level, int type, int state, double accuracy, double heading, double headingAccuracy,
                int headingAccuracyClass, long timestamp) {
            // Calculated fields are set after create, so the state passed in replaces Loc's
            // default of 3 (UNKNOWN).
            Loc loc = create(lat, lon, site, building, level);
            loc.type = type;
            loc.state = state;
            loc.accuracy = accuracy;
            loc.heading = heading;
            loc.headingAccuracy = headingAccuracy;
            loc.headingAccuracyClass = headingAccuracyClass;
            loc.timestamp = timestamp;
            return NativeCore.ptr(loc);
        }

        @Implementation public static CppSharedPtr deserializeCalculatedLocation0(byte[] bytes) { return NativeCore.ptr(deserialize(bytes)); }
    }

    @Implements(className = "com.brabevel.core.geojson.Feature", isInAndroidSdk = false)
    public static class ShadowFeature extends ShadowLocationAware {
        @Implementation
        protected String getFid0(CppSharedPtr p) {
            // POIs and nodes carry string ids, and every other feature is cast to a geofence whose
            // numeric id is turned into text; any other object type fails with ClassCastException.
            Object o = NativeCore.of(p);
            if (o instanceof Content.Poi) return ((Content.Poi) o).id;
            if (o instanceof Content.Node) return ((Content.Node) o).id;
            return String.valueOf(((Content.Geofence) o).id);
        }

        @Implementation
        protected String getEid0(CppSharedPtr p) {
            Object o = NativeCore.of(p);
            String external = o instanceof Content.Poi ? ((Content.Poi) o).externalId : null;
            // Only POIs have an external id, and when it is missing the feature id is returned
            // instead.
            return external != null ? external : getFid0(p);
        }

        @Implementation
        protected String getTypeCode0(CppSharedPtr p) {
            Object o = NativeCore.of(p);
            if (o instanceof Content.Poi) return ((Content.Poi) o).type;
            if (o instanceof Content.Node) return ((Content.Node) o).type;
            // Every feature that is neither a POI nor a node reports the type code "geofence".
            return "geofence";
        }

        @Implementation
        protected Object getGeometry0(CppSharedPtr p) {
            Loc loc = NativeCore.locOf(NativeCore.of(p));
            // A positive radius gives a GeoCircle and otherwise a GeoPoint, both built over the
            // feature's Loc.
            return NativeCore.wrap(GEOMETRY + (loc.radius > 0 ? "GeoCircle" : "GeoPoint"), loc);
        }
    }

    @Implements(className = "com.brabevel.core.geometry.Geometry", isInAndroidSdk = false)
    public static class ShadowGeometry {
        @Implementation
        protected boolean getIsInside0(CppSharedPtr location, double tolerancePercent, CppSharedPtr geometry) {
            Loc shape = loc(geometry);
            // A location is inside when its distance to the centre is at most the radius, scaled
            // up by the tolerance percent, plus 1 cm of slack. For example, a radius of 10 m with
            // 20 percent tolerance accepts up to 12.01 m, and a point (radius 0) accepts only
            // locations within 0.01 m. Levels are not compared.
            return loc(location).distanceTo(shape) <= shape.radius * (1 + tolerancePercent / 100) + 0.01;
        }

        @Implementation
        protected boolean getIsInside1(CppSharedPtr location, CppSharedPtr geometry) {
            return getIsInside0(location, 0, geometry);
        }

        @Implementation
        protected Object getType0(CppSharedPtr geometry) {
            // Returns null if the enum has no constant of that name.
            return Jni.enumConstant(GEOMETRY + "GeometryType", loc(geometry).radius > 0 ? "Circle" : "Point");
        }

        @Implementation
        protected Object getEnclosingCircle0(CppSharedPtr geometry) {
            // The enclosing circle is built over the same Loc, so a point's enclosing circle has
            // radius 0.
            return NativeCore.wrap(GEOMETRY + "GeoCircle", loc(geometry));
        }
    }

    @Implements(className = "com.brabevel.core.geometry.GeoPoint", isInAndroidSdk = false)
    public static class ShadowGeoPoint extends ShadowGeometry {
        /**
         * The native argument order is the other point first and then self; the distance is the
         * same either way.
         */
        @Implementation protected double distanceTo0(CppSharedPtr point, CppSharedPtr self) { return loc(self).distanceTo(loc(point)); }
        @Implementation protected double getLat0(CppSharedPtr p) { return loc(p).lat; }
        @Implementation protected double getLon0(CppSharedPtr p) { return loc(p).lon; }
        /**
         * A GeoPoint has no level, so isGeoValid can hold for it but isValid cannot.
         */
        @Implementation protected static CppSharedPtr createGeoPoint0(double lat, double lon) { return NativeCore.ptr(Loc.at(lat, lon, null)); }
    }

    @Implements(className = "com.brabevel.core.geometry.GeoCircle", isInAndroidSdk = false)
    public static class ShadowGeoCircle extends ShadowGeoPoint {
        @Implementation protected double getRadius0(CppSharedPtr p) { return loc(p).radius; }

        @Implementation
        protected Object getCenter0(CppSharedPtr p) {
            // The Loc is copied so that clearing the radius for the centre leaves the circle
            // itself unchanged.
            Loc centre = loc(p).copy();
            centre.radius = 0;
            return NativeCore.wrap(GEOMETRY + "GeoPoint", centre);
        }

        @Implementation
        protected static CppSharedPtr createGeoCircle0(double lat, double lon, double radius) {
            Loc circle = Loc.at(lat, lon, null);
            circle.radius = radius;
            return NativeCore.ptr(circle);
        }
    }

    @Implements(className = "com.brabevel.core.management.internal.PositionManagerImpl", isInAndroidSdk = false)
    public static class ShadowPositionManagerImpl {
        @Implementation
        protected Object getCurrentLocation0(CppSharedPtr p) {
            // current is null until positioning has produced a location, and the manager then
            // returns null.
            Loc loc = NativeCore.core(p).positioning.current;
            return loc == null ? null : Positioning.calculated(loc);
        }

        @Implementation
        protected Object getLastValidLocation0(CppSharedPtr p) {
            Loc loc = NativeCore.core(p).positioning.lastValid;
            return loc == null ? null : Positioning.calculated(loc);
        }

        @Implementation
        protected void feedExternalCalculatedLocation0(CppSharedPtr p,
                @ClassName("com.brabevel.core.positioning.model.CalculatedLocation") Object location) {
            // The library object is reduced to its Loc through Paths.locOf before it is fed into
            // positioning.
            NativeCore.core(p).positioning.onExternal(Paths.locOf(location));
        }

        @Implementation
        protected Object getServiceState0(CppSharedPtr p) {
            return NativeCore.core(p).positioning.serviceState();
        }

        @Implementation
        protected CppSharedPtr registerNativeListener(CppSharedPtr p, @ClassName("com.brabevel.core.management.PositionManager$Listener") Object listener) {
            // The listener is stored under the "position" kind, and the returned pointer is the
            // reference that removeListener0 later takes.
            return NativeCore.core(p).addListener("position", listener);
        }

        @Implementation protected void removeListener0(CppSharedPtr p, CppSharedPtr ref) { NativeCore.core(p).removeListener(ref); }
    }

    @Implements(className = "com.brabevel.core.management.internal.GeofenceManagerImpl", isInAndroidSdk = false)
    public static class ShadowGeofenceManagerImpl {
        @Implementation
        protected CppSharedPtr getCurrentBuilding0(CppSharedPtr p) {
            return orNull(NativeCore.core(p).positioning.currentBuilding());
        }

        @Implementation
        protected CppSharedPtr getCurrentSite0(CppSharedPtr p) {
            Loc loc = NativeCore.core(p).positioning.current;
            // Null both when there is no current location and when that location has no site.
            return loc == null ? null : orNull(loc.site);
        }

        @Implementation
        protected List<Object> getInsideGeofences0(CppSharedPtr p) {
            return geofences(NativeCore.core(p).positioning.insideGeofences());
        }

        @Implementation
        protected List<Object> getAllGlobalGeofences0(CppSharedPtr p) {
            NativeCore core = NativeCore.core(p);
            // While the core is not running, the list of global geofences is empty.
            return geofences(core.running ? core.content.geofences : new ArrayList<>());
        }

        @Implementation
        protected List<Object> getTriggerPois0(CppSharedPtr p, CppSharedPtr site) {
            List<Object> pois = new ArrayList<>();
            // Each trigger POI for the site is turned into a library object through
            // NativeCore.poi.
            for (Content.Poi poi : NativeCore.core(p).positioning.triggerPois(NativeCore.of(site))) pois.add(NativeCore.poi(poi));
            return pois;
        }

        @Implementation
        protected CppSharedPtr registerNativeListener(CppSharedPtr p, @ClassName("com.brabevel.core.management.GeofenceManager$Listener") Object listener) {
            return NativeCore.core(p).addListener("geofence", listener);
        }

        @Implementation protected void removeListener0(CppSharedPtr p, CppSharedPtr ref) { NativeCore.core(p).removeListener(ref); }

        /**
         * Wraps each core geofence in a new Geofence library object, keeping the list order.
         */
        private static List<Object> geofences(List<Content.Geofence> list) {
            List<Object> geofences = new ArrayList<>();
            for (Content.Geofence g : list) geofences.add(NativeCore.wrap("com.brabevel.core.geofence.Geofence", g));
            return geofences;
        }
    }

    @Implements(className = "com.brabevel.core.geofence.Geofence", isInAndroidSdk = false)
    public static class ShadowGeofence extends ShadowFeature {
        @Implementation protected String getTitle0(CppSharedPtr p) { return NativeCore.<Content.Geofence>of(p).title; }
    }

    @Implements(className = "com.brabevel.core.geofence.GeofenceEvent", isInAndroidSdk = false)
    public static class ShadowGeofenceEvent {
        @Implementation protected int getId0(CppSharedPtr p) { return event(p).event.id; }
        @Implementation protected long getStartDateInMillis0(CppSharedPtr p) { return event(p).time; }
        /**
         * The end time is the start plus the dwell time in milliseconds; for example, a start of
         * 5000 ms with 30 s of dwell gives 35000.
         */
        @Implementation protected long getEndDateInMillis0(CppSharedPtr p) { return event(p).time + 1000L * event(p).event.dwellSeconds; }
        @Implementation protected int getDwellTimeInSeconds0(CppSharedPtr p) { return event(p).event.dwellSeconds; }
        @Implementation protected String getTitle0(CppSharedPtr p) { return event(p).event.title; }
        @Implementation protected String getUrl0(CppSharedPtr p) { return event(p).event.url; }
        @Implementation protected String getMessage0(CppSharedPtr p) { return event(p).event.message; }
        @Implementation protected int getType0(CppSharedPtr p) { return event(p).event.type; }
        @Implementation protected boolean isInternal0(CppSharedPtr p) { return event(p).event.internal; }
        /**
         * Points to the geofence whose event fired.
         */
        @Implementation protected CppSharedPtr getGeofence0(CppSharedPtr p) { return NativeCore.ptr(event(p).geofence); }

        /**
         * The pointer of a GeofenceEvent resolves to a Positioning.Triggered, which carries the
         * event definition, its geofence and the time it fired.
         */
        private static Positioning.Triggered event(CppSharedPtr p) {
            return NativeCore.of(p);
        }
    }

    // ---- helpers -------------------------------------------------------------------------------------------------

    static Loc loc(CppSharedPtr p) {
        // Used by every shadow here to go from a pointer to the Loc behind it, whatever kind of
        // object the pointer holds.
        return NativeCore.locOf(NativeCore.of(p));
    }

    private static CppSharedPtr orNull(Object o) {
        // A missing object maps to a null pointer, so the library side sees no object.
        return o == null ? null : NativeCore.ptr(o);
    }

    private static Loc create(double lat, double lon, CppSharedPtr site, CppSharedPtr building, CppSharedPtr level) {
        // Loc.at derives the building and site from the level; explicit building and site
        // pointers, when given, then replace those.
        Loc loc = Loc.at(lat, lon, NativeCore.of(level));
        if (building != null) loc.building = NativeCore.of(building);
        if (site != null) loc.site = NativeCore.of(site);
        return loc;
    }

    /** The serialized form: the value fields, and the level by building id and index. */
    private static final class Serialized {
        /**
         * Field names become the JSON keys, so renaming a field changes the serialized form.
         */
        double lat, lon, accuracy, heading, headingAccuracy;
        int type, state, headingAccuracyClass;
        long timestamp;
        /**
         * These are boxed so that a missing site, building or level stays null; Gson omits null
         * fields by default, and they read back as null.
         */
        Integer site, building, level;
    }

    static byte[] serialize(Loc loc) {
        Serialized s = new Serialized();
        s.lat = loc.lat;
        s.lon = loc.lon;
        s.accuracy = loc.accuracy;
        s.heading = loc.heading;
        s.headingAccuracy = loc.headingAccuracy;
        s.type = loc.type;
        s.state = loc.state;
        s.headingAccuracyClass = loc.headingAccuracyClass;
        s.timestamp = loc.timestamp;
        s.site = loc.site == null ? null : loc.site.id;
        s.building = loc.building == null ? null : loc.building.id;
        // A level is stored only by its index, which identifies it together with the building id.
        s.level = loc.level == null ? null : loc.level.index;
        return new Gson().toJson(s).getBytes(StandardCharsets.UTF_8);
    }

    static Loc deserialize(byte[] bytes) {
        // Gson leaves fields absent from the JSON at their defaults, so a missing state reads back
        // as 0 (LOST) rather than Loc's default of 3.
        Serialized s = new Gson().fromJson(new String(bytes, StandardCharsets.UTF_8), Serialized.class);
        Content content = NativeCore.current().content;
        // The level can be found only when both the building id and the level index are present;
        // otherwise the Loc has no level, and the building and site are then restored from their
        // own ids.
        Loc loc = Loc.at(s.lat, s.lon, s.building == null || s.level == null ? null : content.level(s.building, s.level));
        if (s.building != null) loc.building = content.building(s.building);
        if (s.site != null) loc.site = content.site(s.site);
        loc.accuracy = s.accuracy;
        loc.heading = s.heading;
        loc.headingAccuracy = s.headingAccuracy;
        loc.type = s.type;
        loc.state = s.state;
        loc.headingAccuracyClass = s.headingAccuracyClass;
        // The radius is not part of the serialized form, so a deserialized Loc always has radius
        // 0.
        loc.timestamp = s.timestamp;
        return loc;
    }
}
