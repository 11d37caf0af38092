/*
 * Turns beacon readings, GPS positions and external locations into one current position and fans
 * it out. Each input method, under the object's lock, builds a Loc, stamps it with state 2, its
 * time and compass heading, and hands it to publish. publish notifies position listeners, runs the
 * building, trigger-POI and geofence checks, calls the path and sharing hooks, and restarts the
 * fade and loss timers. A timer later puts an aged copy into current while published keeps the
 * original, so once a newer position arrives, stale timers do nothing. Geofence state is one set
 * shared by position checks and Play services events, so each change is announced once.
 */
package stubs.core;

import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the native core's positioning and geofencing engines. Positions come from what the library feeds:
 * the strongest recent reading of a mapped beacon (indoors), else a GPS fix (outdoors, on the outdoor facility's
 * level when inside a site), or an external location. Each position goes to the PositionManager listeners, then
 * decides building enter / exit, trigger POIs, geofence events, path sessions and location sharing; a position
 * not renewed fades and is lost after the configured thresholds. Play-services geofence events fed back through
 * the location data supplier enter and exit geofences the same way.
 */
final class Positioning {
    /**
     * Enum class from which serviceState() resolves its fallback constants by name.
     */
    private static final String SERVICE_STATE = "com.brabevel.core.positioning.model.PositioningTypes$PositioningServiceState";
    private final NativeCore core;
    /**
     * Latest reading per beacon, keyed uuid:major:minor from the mapped beacon's own numbers, so a
     * new reading of a beacon replaces its last one; only clear removes entries, and
     * strongestRecent merely filters them by age.
     */
    private final Map<String, Reading> readings = new ConcurrentHashMap<>();
    /**
     * current is what readers see and may be an aged copy; lastValid keeps the last Loc whose
     * isValid held and outlives fading and loss.
     */
    volatile Loc current, lastValid;
    private volatile Object serviceState;
    /**
     * The Loc last handed to publish; age compares against it by identity to tell whether its
     * timer still belongs to the newest position.
     */
    private Loc published;
    /**
     * Building entered last, never the outdoor facility; null while outside every building.
     */
    private Content.Building building;
    /**
     * Geofences and trigger POIs the position is inside, in entry order; they make enter and exit
     * fire only on a change.
     */
    private final Set<Content.Geofence> inside = new LinkedHashSet<>();
    private final Set<Content.Poi> triggered = new LinkedHashSet<>();
    /**
     * Pending timers for the newest position, replaced on every publish.
     */
    private ScheduledFuture<?> fading, losing;

    /**
     * One beacon sighting; time is on the same clock as the timestamps passed in and is compared
     * in milliseconds.
     */
    private static final class Reading {
        final Content.Beacon beacon;
        final int rssi;
        final long time;

        Reading(Content.Beacon beacon, int rssi, long time) {
            this.beacon = beacon;
            this.rssi = rssi;
            this.time = time;
        }
    }

    /** A geofence event as it triggered: what GeofenceEvent handles point to. */
    static final class Triggered {
        final Content.Geofence geofence;
        final Content.GeofenceEventDef event;
        final long time;

        Triggered(Content.Geofence geofence, Content.GeofenceEventDef event, long time) {
            this.geofence = geofence;
            this.event = event;
            this.time = time;
        }
    }

    Positioning(NativeCore core) {
        this.core = core;
    }

    // ---- inputs --------------------------------------------------------------------------------------------------

    synchronized void onBeacon(String uuid, int major, int minor, int rssi, long timestamp) {
        if (!core.running) return;
        // Major and minor are masked to 16 bits, so a value fed as a signed short, such as -1,
        // looks up 65535.
        Content.Beacon beacon = core.content.beacon(uuid, major & 0xFFFF, minor & 0xFFFF);
        if (beacon == null) {
            NativeCore.log(0, "Positioning", "Unknown beacon " + uuid + " " + major + "/" + minor);
            return;
        }
        readings.put(uuid + ":" + beacon.major + ":" + beacon.minor, new Reading(beacon, rssi, timestamp));
        // The reading just stored has age 0, so with a non-negative window best is not null; the
        // strongest of all recent readings wins, not necessarily the one just received.
        Reading best = strongestRecent(timestamp);
        Loc loc = best.beacon.loc();
        // Type 1 when the strongest beacon belongs to the outdoor facility, the same 1 that onGps
        // sets; otherwise 3.
        loc.type = best.beacon.building == outdoorFacility() ? 1 : 3;
        // distance from the signal: free-space path loss against the beacon's power at one metre
        loc.accuracy = Math.max(0.5, Math.pow(10, (best.beacon.txPower - best.rssi) / 20.0));
        // The reading's own timestamp, not the wall clock, stamps the position.
        publish(stamp(loc, timestamp));
    }

    synchronized void onGps(double lat, double lon, float accuracy, long timestamp) {
        if (!core.running) return;
        // The silence window is measured here against the wall clock, not the GPS timestamp.
        if (strongestRecent(NativeCore.now()) != null) return; // indoor positioning goes first
        // A worst accuracy of 0, the default, accepts everything; with 20, a reading of 35 m
        // accuracy is dropped.
        double worst = core.configDouble("geofenceManager", "locationWorstAccuracyAccepted", 0);
        if (worst > 0 && accuracy > worst) return;
        // Inside a site the position goes on the outdoor facility's level at the configured index;
        // outside every site it has no level.
        Content.Site site = core.content.siteAt(lat, lon);
        Content.Level level = site == null ? null : core.content.level(outdoorFacility(),
                (int) core.configDouble("positionManager", "outdoorLevelIndex", 0));
        Loc loc = Loc.at(lat, lon, level);
        loc.site = site;
        loc.type = 1;
        loc.accuracy = accuracy;
        publish(stamp(loc, timestamp));
    }

    synchronized void onExternal(Loc loc) {
        // External positions skip stamp, so they keep their own state, timestamp and heading.
        if (core.running) publish(loc.copy());
    }

    /** A geofence event from Play services, fed back by the location data supplier: type 0 enter, 1 exit. */
    synchronized void onServiceGeofence(String id, int type) {
        // A null or unknown id and types other than 0 or 1 are ignored; a repeat of the current
        // state does nothing, because transition checks the inside set.
        Content.Geofence geofence = id == null ? null : core.content.geofence(id);
        if (core.running && geofence != null && (type == 0 || type == 1)) transition(geofence, type == 0);
    }

    void advertiseServiceState(Object state) {
        // Listeners hear only changes: a null state or one equal to the stored state is dropped.
        if (state == null || state.equals(serviceState)) return;
        serviceState = state;
        core.callListeners("position", "onPositionManagerPositioningServiceStateChangedTo", state);
    }

    Object serviceState() {
        // While the core is stopped the answer is NotStarted, whatever was advertised; before any
        // state is advertised, it is Unknown.
        if (!core.running) return Jni.enumConstant(SERVICE_STATE, "PositioningServiceNotStarted");
        return serviceState != null ? serviceState : Jni.enumConstant(SERVICE_STATE, "PositioningServiceUnknown");
    }

    /** Hands the circular geofences to Play services through the location data supplier, when configured. */
    void registerGpsGeofences() {
        if (!core.configBoolean("geofenceManager", "isGpsGeofencingEnabled")) return;
        List<Object> events = new ArrayList<>();
        // Each geofence is sent with its own radius and its numeric id as a string, the same
        // string onServiceGeofence later looks up.
        for (Content.Geofence g : core.content.geofences) {
            Loc circle = Loc.at(g.lat, g.lon, null);
            circle.radius = g.radius;
            Object geoCircle = NativeCore.wrap("com.brabevel.core.geometry.GeoCircle", circle);
            events.add(Jni.newObject("com.brabevel.core.geofence.GeofenceServiceEvent", String.valueOf(g.id), geoCircle, -1, null));
        }
        Jni.call(core.locationDataSupplier, "registerGeofenceEventsToGoogle", events);
    }

    synchronized void clear() {
        // Resets to the state of a new object without calling any listener; with published null,
        // an aging run already queued also does nothing.
        readings.clear();
        current = lastValid = published = null;
        building = null;
        inside.clear();
        triggered.clear();
        serviceState = null;
        cancelTimers();
    }

    // ---- state the managers read ---------------------------------------------------------------------------------

    synchronized Content.Building currentBuilding() {
        return building;
    }

    synchronized List<Content.Geofence> insideGeofences() {
        // A copy, so callers can iterate while new positions keep changing the set.
        return new ArrayList<>(inside);
    }

    synchronized List<Content.Poi> triggerPois(Content.Site site) {
        List<Content.Poi> list = new ArrayList<>();
        // Keeps only POIs whose level's building belongs to the given site, compared by identity.
        for (Content.Poi p : triggered) if (p.lvl.building.site == site) list.add(p);
        return list;
    }

    // ---- engine --------------------------------------------------------------------------------------------------

    private Reading strongestRecent(long now) {
        // Window in milliseconds: the default 5 s gives 5000, so a reading at 10000 still counts
        // at 14000 but not at 16000.
        long window = (long) (1000 * core.configDouble("positionManager", "beaconSilenceTimeInSeconds", 5));
        Reading best = null;
        for (Reading r : readings.values()) {
            if (now - r.time <= window && (best == null || r.rssi > best.rssi)) best = r;
        }
        return best;
    }

    private int outdoorFacility() {
        // Read fresh on every call, so a config change applies from the next position.
        return (int) core.configDouble("positionManager", "outdoorFacilityInternalIdentifier", Loc.INVALID_INTEGER);
    }

    private Loc stamp(Loc loc, long timestamp) {
        // State 2 is what every stamped position starts with; age later replaces it with 1 or 0 on
        // a copy.
        loc.state = 2;
        loc.timestamp = timestamp;
        float[] rotation = core.rotationVector;
        // Without a rotation vector the heading is left as the Loc already had it.
        if (rotation != null) {
            float[] matrix = new float[9], orientation = new float[3];
            SensorManager.getRotationMatrixFromVector(matrix, rotation);
            SensorManager.getOrientation(matrix, orientation);
            // getOrientation gives an azimuth in [-π, π]; adding 2π and taking the remainder maps
            // it to [0, 2π), so -π/2 becomes 3π/2.
            loc.heading = (orientation[0] + 2 * Math.PI) % (2 * Math.PI); // radians, as the library reads headings
        }
        return loc;
    }

    private void publish(Loc loc) {
        // The previous level is taken before current is overwritten; if current was an aged copy,
        // it still holds the same level.
        Content.Level previousLevel = current == null ? null : current.level;
        current = published = loc;
        if (loc.isValid()) lastValid = loc;
        core.callListeners("position", "onPositionManagerCalculatedLocation", calculated(loc));
        // A level change is announced only when the new position has a level that differs by
        // identity from the last one; moving to no level stays silent.
        if (loc.level != null && loc.level != previousLevel) {
            core.callListeners("position", "onPositionManagerDetectedPositionLevelChange", NativeCore.level(loc.level));
        }
        // The hooks run after current is set, because sharing reads positioning.current.
        updateGeofences(loc);
        core.paths.onPosition(loc);
        core.sharing.onPosition(loc);
        // Done last, so each new position restarts both timers from zero.
        scheduleTimers(loc);
    }

    static Object calculated(Loc loc) {
        return NativeCore.wrap("com.brabevel.core.positioning.model.CalculatedLocation", loc);
    }

    private void scheduleTimers(Loc loc) {
        cancelTimers();
        // A threshold of 0 or less disables that timer; a fading threshold of 2.5 s schedules at
        // 2500 ms. Both tasks capture this loc, so age can tell whether it is still the newest.
        double fade = core.configDouble("positionManager", "thresholdForFadingPositionInSeconds", 0);
        double lose = core.configDouble("positionManager", "thresholdForLosingPositionInSeconds", 0);
        if (fade > 0) fading = core.worker.schedule(() -> age(loc, 1, "onPositionManagerPositionIsFading"), (long) (fade * 1000), TimeUnit.MILLISECONDS);
        if (lose > 0) losing = core.worker.schedule(() -> age(loc, 0, "onPositionManagerPositionIsLost"), (long) (lose * 1000), TimeUnit.MILLISECONDS);
    }

    private void cancelTimers() {
        // cancel(false) doesn't interrupt an age call already running; that call waits for the
        // lock and then finds published changed.
        if (fading != null) fading.cancel(false);
        if (losing != null) losing.cancel(false);
    }

    /** The position was not renewed: it fades (state 1) or is lost (state 0). */
    private synchronized void age(Loc loc, int state, String callback) {
        // A timer for a position that was since replaced or cleared does nothing.
        if (published != loc) return;
        // The aged copy goes only to current; published keeps the original so the other timer
        // still matches it, and lastValid is untouched.
        Loc aged = loc.copy();
        aged.state = state;
        current = aged;
        core.callListeners("position", callback);
    }

    private void updateGeofences(Loc loc) {
        // Being in the outdoor facility counts as being in no building.
        Content.Building now = loc.building != null && loc.building.id != outdoorFacility() ? loc.building : null;
        // On a switch between buildings, compared by identity, the exit is announced before the
        // enter.
        if (now != building) {
            if (building != null) core.callListeners("geofence", "onGeofenceManagerExitBuilding", NativeCore.building(building));
            building = now;
            if (now != null) core.callListeners("geofence", "onGeofenceManagerEnterBuilding", NativeCore.building(now));
        }
        // Only POIs with a positive trigger radius take part, and only while the setting is on;
        // turning it off leaves triggered as it was.
        if (core.configBoolean("geofenceManager", "isPoiTriggersEnabled")) {
            double exitTolerance = core.configDouble("geofenceManager", "geofenceDistanceToleranceForExit", 0);
            for (Content.Poi p : core.content.pois) {
                if (p.triggerRadius <= 0) continue;
                boolean was = triggered.contains(p);
                // The exit tolerance applies only to POIs already triggered: with radius 10 m and
                // tolerance 2 m, a POI is entered at 10 m or closer but left only beyond 12 m.
                boolean in = loc.sameLevel(p.loc()) && loc.distanceTo(p.loc()) <= p.triggerRadius + (was ? exitTolerance : 0);
                if (in && !was) {
                    triggered.add(p);
                    core.callListeners("geofence", "onGeofenceManagerEnterTriggerPoi", NativeCore.poi(p));
                } else if (!in && was) {
                    triggered.remove(p);
                    core.callListeners("geofence", "onGeofenceManagerExitTriggerPoi", NativeCore.poi(p));
                }
            }
        }
        for (Content.Geofence g : core.content.geofences) {
            // A geofence without a level applies on every level; otherwise the position's level
            // index and building id must both match.
            boolean onLevel = g.level == null || (loc.level != null && loc.level.index == g.level && loc.building.id == g.building);
            boolean in = onLevel && Loc.distance(loc.lat, loc.lon, g.lat, g.lon) <= g.radius;
            // transition is called only when the result differs from the inside set.
            if (in != inside.contains(g)) transition(g, in);
        }
    }

    private void transition(Content.Geofence geofence, boolean enter) {
        // Set add and remove report whether anything changed, so an enter while inside or an exit
        // while outside returns here, whichever source reported it.
        if (enter ? !inside.add(geofence) : !inside.remove(geofence)) return;
        long now = NativeCore.now();
        // Every event definition of the matching type (0 for enter, 1 for exit) fires its own
        // callback, and all of them share one timestamp.
        for (Content.GeofenceEventDef event : geofence.events) {
            if (event.type != (enter ? 0 : 1)) continue;
            Object javaEvent = NativeCore.wrap("com.brabevel.core.geofence.GeofenceEvent", new Triggered(geofence, event, now));
            core.callListeners("geofence", "onGeofenceManagerGeofenceTriggered", javaEvent);
        }
    }
}
