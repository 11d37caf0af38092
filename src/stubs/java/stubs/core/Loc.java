/*
 * Mutable value holding a point with its site, building and level, an optional circle radius, and
 * the fields of a calculated location, together with great-circle distance and bearing helpers.
 * Loc.at derives the building and site from the level, and copy duplicates every field. Validity
 * rests on the -999 sentinels and on state, so a Loc counts as invalid until its coordinates are
 * set.
 */
package stubs.core;

/**
 * Stands in for the native core's location value behind {@code Location} and {@code CalculatedLocation} handles
 * (and behind {@code GeoPoint} / {@code GeoCircle} handles, with a radius): coordinates, site / building / level,
 * and for calculated locations type, state, accuracy, heading and time. Plain geodesy helpers live here too.
 */
final class Loc {
    static final int INVALID_INTEGER = -999;
    static final double INVALID = -999.0;
    private static final double EARTH_RADIUS_M = 6371008.8;

    /**
     * A new Loc starts at the INVALID sentinel, so it is not geo-valid until lat and lon are set.
     * A radius of 0 means a point; a radius above 0 means a circle.
     */
    double lat = INVALID, lon = INVALID, radius;
    Content.Site site;
    Content.Building building;
    Content.Level level;
    /** CalculatedLocation ordinals: type UNKNOWN 0, OUTDOOR 1, TRANSITION 2, INDOOR 3; state LOST 0, FADED 1, ACTIVE 2, UNKNOWN 3. */
    int type, state = 3, headingAccuracyClass;
    double accuracy, heading = INVALID, headingAccuracy;
    long timestamp;

    static Loc at(double lat, double lon, Content.Level level) {
        Loc loc = new Loc();
        loc.lat = lat;
        loc.lon = lon;
        loc.level = level;
        // The building and site follow the level's parents; when there is no level, both stay
        // null.
        loc.building = level == null ? null : level.building;
        loc.site = loc.building == null ? null : loc.building.site;
        return loc;
    }

    Loc copy() {
        Loc c = at(lat, lon, level);
        // Site and building are copied after at, because they may have been set separately from
        // the level and would otherwise be re-derived from it.
        c.site = site;
        c.building = building;
        c.radius = radius;
        c.type = type;
        c.state = state;
        c.headingAccuracyClass = headingAccuracyClass;
        c.accuracy = accuracy;
        c.heading = heading;
        c.headingAccuracy = headingAccuracy;
        c.timestamp = timestamp;
        return c;
    }

    boolean isGeoValid() {
        return lat != INVALID && lon != INVALID && Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
    }

    boolean isValid() {
        // A state of 0 (LOST) makes the location invalid even when its coordinates and level are
        // good.
        return isGeoValid() && level != null && state != 0;
    }

    boolean sameLevel(Loc other) {
        // Levels are compared by identity, and two locations that both have no level do not count
        // as being on the same level.
        return level != null && level == other.level;
    }

    double distanceTo(Loc other) {
        return distance(lat, lon, other.lat, other.lon);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        // This is the haversine formula. Math.min(1, ...) keeps rounding from pushing sqrt(a) just
        // above 1, which would make asin return NaN. For example, a one-degree change of latitude
        // gives about 111195 m.
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Initial bearing from this point to the other, degrees clockwise from north. */
    double bearingTo(Loc other) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(other.lat), dl = Math.toRadians(other.lon - lon);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        // atan2 returns -180 to 180 degrees; adding 360 and taking the remainder maps that into 0
        // to 360. For example, a point due west gives -90, which becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
