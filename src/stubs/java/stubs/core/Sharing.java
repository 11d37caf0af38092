/*
 * Keeps sharing sessions by name and subscriptions by id in memory, and answers every query by
 * calling the given callback. start records a session and may raise a sharing request to this
 * user; onPosition, called from positioning's publish, pushes this user's location to listeners
 * while any unexpired session has a direction starting with "Share". Expired sessions are pruned
 * lazily whenever the sharing state or the subscriber list is read. The maps are guarded by this
 * object's lock, while callbacks and listeners are called outside it.
 */
package stubs.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the native core's location sharing and the sharing server behind it, answered locally: sessions
 * started here are the ones that exist, subscriptions are the peers and assets known, and the only user whose
 * location is known is this one (shared while a session with a sharing direction runs). A session that invites
 * this user's external id delivers the sharing request to this user's listeners.
 */
final class Sharing {
    private static final String MODELS = "com.brabevel.core.locationsharing.models.";
    private final NativeCore core;
    private volatile String externalUserId;
    /**
     * Insertion-ordered, so subscribers lists sessions in start order; a start with an existing
     * name replaces that session but keeps its place.
     */
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /**
     * Subscription id to name; subscribing an id again overwrites its name.
     */
    private final Map<String, String> subscriptions = new LinkedHashMap<>();

    private static final class Session {
        final String token = UUID.randomUUID().toString();
        final long expiry;
        final String direction;
        final List<String> invited = new ArrayList<>();

        Session(long durationSeconds, Object direction, List<?> invited) {
            // With 60 s the session ends 60000 ms from now; 0 or a negative duration never
            // expires, since Long.MAX_VALUE is never below now.
            this.expiry = durationSeconds > 0 ? NativeCore.now() + durationSeconds * 1000 : Long.MAX_VALUE;
            // Stored as the direction's string form, which isSharing tests by prefix.
            this.direction = String.valueOf(direction);
            if (invited != null) for (Object id : invited) this.invited.add(String.valueOf(id));
        }
    }

    Sharing(NativeCore core) {
        this.core = core;
    }

    void setExternalUserId(String id) {
        externalUserId = id;
    }

    void start(String name, long durationSeconds, Object callback, Object direction, List<?> invited) {
        // While the core is stopped the callback reports failure with no token, and nothing is
        // stored.
        if (!core.running) {
            Jni.call(callback, "onSessionSharedResult", null, false);
            return;
        }
        Session session = new Session(durationSeconds, direction, invited);
        synchronized (this) {
            sessions.put(name, session);
        }
        Jni.call(callback, "onSessionSharedResult", session.token, true);
        // The token is reported first; the request follows only when an external user id is set
        // and appears among the invited ids, compared as strings.
        if (externalUserId != null && session.invited.contains(externalUserId)) {
            core.callListeners("locationSharing", "onLocationSharingSharingRequestReceived", externalUserId, session.token, direction);
        }
    }

    synchronized void stop(String name) {
        sessions.remove(name);
    }

    synchronized void subscribe(String id, String name) {
        subscriptions.put(id, name);
    }

    synchronized void unsubscribe(String id) {
        subscriptions.remove(id);
    }

    void locations(Object callback) {
        Jni.call(callback, "onLocationsRetrieved", sharedLocations());
    }

    void assetLocations(String assetId, Object callback) {
        // Only this user's own id has a location; any other asset, or a null id, gets an empty
        // list.
        List<Object> list = assetId != null && assetId.equals(externalUserId) ? sharedLocations() : new ArrayList<>();
        Jni.call(callback, "onLocationsRetrieved", list);
    }

    void assets(Object callback) {
        List<Object> assets = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, String> s : subscriptions.entrySet()) {
                assets.add(Jni.newObject(MODELS + "IdentifierPair", s.getKey(), s.getValue()));
            }
        }
        Jni.call(callback, "onAssetsRetrieved", assets);
    }

    void subscribers(Object callback) {
        List<Object> data = new ArrayList<>();
        synchronized (this) {
            // Pruning first means expired tokens are never listed.
            dropExpired();
            for (Session s : sessions.values()) {
                List<Object> peers = new ArrayList<>();
                // Each invited id fills both halves of the pair.
                for (String id : s.invited) peers.add(Jni.newObject(MODELS + "IdentifierPair", id, id));
                data.add(Jni.newObject(MODELS + "LocationSharingSubscriberData", s.token, peers, s.expiry));
            }
        }
        Jni.call(callback, "onSubscribersRetrieved", data);
    }

    void onPosition(Loc position) {
        // Listeners are checked first, so no location objects are built when nobody listens.
        if (core.hasListeners("locationSharing") && isSharing()) {
            core.callListeners("locationSharing", "onLocationSharingOnlineLocationsUpdated", sharedLocations());
        }
    }

    private synchronized boolean isSharing() {
        dropExpired();
        for (Session s : sessions.values()) if (s.direction.startsWith("Share")) return true;
        return false;
    }

    /** This user's online location while it is shared; empty otherwise. */
    private List<Object> sharedLocations() {
        List<Object> list = new ArrayList<>();
        Loc position = core.positioning.current;
        // Empty before any position exists or when no sharing session runs.
        if (position == null || !isSharing()) return list;
        Object ids = Jni.newObject(MODELS + "IdentifierPair", externalUserId, core.deviceId);
        Object location = NativeCore.wrap("com.brabevel.core.positioning.model.Location", position.copy());
        // An invalid heading is reported as 0.
        double heading = position.heading == Loc.INVALID ? 0 : position.heading;
        list.add(Jni.newObject(MODELS + "OnlineLocation", ids, externalUserId, location, heading, NativeCore.now()));
        return list;
    }

    private void dropExpired() {
        // A session goes only once now is past its expiry; now is read again for each session.
        sessions.values().removeIf(s -> s.expiry < NativeCore.now());
    }
}
