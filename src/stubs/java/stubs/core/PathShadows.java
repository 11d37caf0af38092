/*
 * Replaces the native path, graph and obstacle calls of the library's classes with calls into the
 * in-memory core. Each shadowed method gets a handle as its first argument and resolves it with
 * NativeCore.of or core to a core, route, step, direction or session. Objects going back to the
 * library are wrapped in new handles, and listeners registered here go into the core's listener
 * table under a kind. Session calls act on NativeCore.current(), so a current core must exist.
 */
package stubs.core;

import com.brabevel.core.util.CppSharedPtr;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native path finding (library "multiplatform"): PathManagerImpl (mode, approximate distance,
 * paths with and without a source, sessions), the Path, PathNode and PathDirection models, PathSession (destination,
 * current path, abort, listeners), the AR path's destination, and the graph and obstacle managers (content of a site,
 * change listeners).
 * The work is done by {@link Paths}.
 */
public final class PathShadows {
    private PathShadows() {}

    private static final String AWARE = "com.brabevel.core.positioning.model.LocationAware";

    @Implements(className = "com.brabevel.core.pathfinding.PathManagerImpl", isInAndroidSdk = false)
    public static class ShadowPathManagerImpl {
        @Implementation
        protected void setCurrentMode0(CppSharedPtr p, int mode) {
            // Stored on the core's Paths and used for later calculations.
            NativeCore.core(p).paths.mode = mode;
        }

        @Implementation
        protected double getApproximateDistance0(CppSharedPtr p, @ClassName(AWARE) Object first, @ClassName(AWARE) Object second) {
            // Paths.locOf turns each library location object into a Loc before the distance is
            // measured.
            return NativeCore.core(p).paths.approximateDistance(Paths.locOf(first), Paths.locOf(second));
        }

        @Implementation
        protected Object calculatePath0(CppSharedPtr p, @ClassName(AWARE) Object source, List<?> destinations) {
            // A null route goes back to the library as null, so no Path is wrapped.
            Paths.Route route = NativeCore.core(p).paths.calculate(Paths.locOf(source), destinations);
            return route == null ? null : Paths.path(route);
        }

        @Implementation
        protected Object calculatePathWithoutSource0(CppSharedPtr p, List<?> destinations) {
            NativeCore core = NativeCore.core(p);
            // Starts from the core's current position instead of a given source.
            Paths.Route route = core.paths.calculate(core.positioning.current, destinations);
            return route == null ? null : Paths.path(route);
        }

        @Implementation
        protected Object startPathSession0(CppSharedPtr p, List<Object> destinations) {
            // Hands back the session's library object made by startSession.
            return NativeCore.core(p).paths.startSession(destinations).java;
        }
    }

    @Implements(className = "com.brabevel.core.pathfinding.model.Path", isInAndroidSdk = false)
    public static class ShadowPath {
        @Implementation
        protected List<Object> getNodes0(CppSharedPtr p) {
            List<Object> nodes = new ArrayList<>();
            // A new PathNode and handle for each step on every call, in step order.
            for (Paths.Step s : route(p).steps) nodes.add(NativeCore.wrap("com.brabevel.core.pathfinding.model.PathNode", s));
            return nodes;
        }

        @Implementation
        protected List<Object> getDirections0(CppSharedPtr p) {
            List<Object> directions = new ArrayList<>();
            for (Paths.Direction d : route(p).directions) {
                directions.add(NativeCore.wrap("com.brabevel.core.pathfinding.model.PathDirection", d));
            }
            return directions;
        }

        @Implementation protected double getTravelTime0(CppSharedPtr p) { return route(p).travelTime; }
        /**
         * The destination as stored on the route, one of the library objects the path was asked
         * for.
         */
        @Implementation protected Object getDestination0(CppSharedPtr p) { return route(p).destination; }

        private static Paths.Route route(CppSharedPtr p) {
            return NativeCore.of(p);
        }
    }

    @Implements(className = Paths.AR_PATH, isInAndroidSdk = false)
    public static class ShadowARPath {
        /**
         * The handle resolves to the same Route type as a Path handle.
         */
        @Implementation protected Object getDestination0(CppSharedPtr p) { return NativeCore.<Paths.Route>of(p).destination; }
    }

    @Implements(className = "com.brabevel.core.pathfinding.model.PathNode", isInAndroidSdk = false)
    public static class ShadowPathNode extends LocationShadows.ShadowLocationAware {
        /** The node's graph node id, or its location when it is the start or the destination. */
        @Implementation
        protected String serialize0(CppSharedPtr p) {
            Paths.Step step = NativeCore.of(p);
            // A step on a graph node serializes to the node id. A start or destination step
            // without a node serializes to its location bytes, read as UTF-8.
            return step.node != null ? step.node.id : new String(LocationShadows.serialize(step.loc), StandardCharsets.UTF_8);
        }

        @Implementation
        protected static CppSharedPtr deserialize0(String serialized) {
            // A string that matches a node id becomes that node's step, and anything else is
            // parsed as a location, so serialize and deserialize round-trip. Each call makes a new
            // handle.
            Content.Node node = NativeCore.current().content.node(serialized);
            Loc loc = node != null ? node.loc() : LocationShadows.deserialize(serialized.getBytes(StandardCharsets.UTF_8));
            return NativeCore.ptr(new Paths.Step(loc, node));
        }
    }

    @Implements(className = "com.brabevel.core.pathfinding.model.PathDirection", isInAndroidSdk = false)
    public static class ShadowPathDirection {
        /**
         * Converts the stored direction code to the library's enum.
         */
        @Implementation protected Object getDirectionType0(CppSharedPtr p) { return Paths.directionType(direction(p).type); }
        @Implementation protected String getNodeTypeCode0(CppSharedPtr p) { return direction(p).nodeTypeCode; }
        @Implementation protected String getMessage0(CppSharedPtr p) { return direction(p).message; }
        @Implementation protected float getDistanceInMeters0(CppSharedPtr p) { return direction(p).distance; }
        @Implementation protected float getDurationInSeconds0(CppSharedPtr p) { return direction(p).duration; }

        private static Paths.Direction direction(CppSharedPtr p) {
            return NativeCore.of(p);
        }
    }

    @Implements(className = "com.brabevel.core.pathfinding.session.PathSession", isInAndroidSdk = false)
    public static class ShadowPathSession {
        /** The destination the current path leads to; before a path, the first one given. */
        @Implementation
        protected Object getDestination0(CppSharedPtr p) {
            Paths.Session s = NativeCore.of(p);
            Paths.Route route = s.route;
            // Without a route this reads the first destination, so a session needs at least one
            // destination.
            return route != null ? route.destination : s.destinations.get(0);
        }

        @Implementation
        protected Object getCurrentPath0(CppSharedPtr p) {
            Paths.Route route = NativeCore.<Paths.Session>of(p).route;
            return route == null ? null : Paths.path(route);
        }

        @Implementation
        protected void abort0(CppSharedPtr p) {
            // Ends the session through the current core, not the handle's, with the reason
            // "Aborted".
            NativeCore.current().paths.end(NativeCore.of(p), "Aborted");
        }

        @Implementation
        protected CppSharedPtr registerNativeListener(CppSharedPtr p, @ClassName("com.brabevel.core.pathfinding.session.PathSessionListener") Object listener) {
            // Registered under the session's own kind, so each session's callbacks reach only its
            // own listeners.
            return NativeCore.current().addListener(NativeCore.<Paths.Session>of(p).kind, listener);
        }

        /**
         * Removes by ref alone. The session handle is not consulted.
         */
        @Implementation protected void removeListener0(CppSharedPtr p, CppSharedPtr ref) { NativeCore.current().removeListener(ref); }
    }

    @Implements(className = "com.brabevel.core.graph.impl.GraphManagerImpl", isInAndroidSdk = false)
    public static class ShadowGraphManagerImpl {
        /** The site is loaded and its content has graph nodes. */
        @Implementation
        protected boolean hasContentForSite0(CppSharedPtr p, int siteId) {
            NativeCore core = NativeCore.core(p);
            // isSiteReady needs every data type loaded, so this is false while the site is still
            // loading.
            if (!core.isSiteReady(siteId)) return false;
            // Nodes without a level never count for any site.
            for (Content.Node n : core.content.graph.nodes) if (n.lvl != null && n.lvl.building.site.id == siteId) return true;
            return false;
        }

        @Implementation
        protected CppSharedPtr registerNativeListener(CppSharedPtr p, @ClassName("com.brabevel.core.graph.GraphManager$Listener") Object listener) {
            return NativeCore.core(p).addListener("graph", listener);
        }

        @Implementation protected void removeListener0(CppSharedPtr p, CppSharedPtr ref) { NativeCore.core(p).removeListener(ref); }
    }

    @Implements(className = "com.brabevel.core.obstacle.impl.ObstacleManagerImpl", isInAndroidSdk = false)
    public static class ShadowObstacleManagerImpl {
        /** The site is loaded and its content has obstacles (even none closing a node). */
        @Implementation
        protected boolean hasContentForSite0(CppSharedPtr p, int siteId) {
            NativeCore core = NativeCore.core(p);
            // Obstacles that are present but empty still count as content.
            return core.isSiteReady(siteId) && core.content.site(siteId).obstacles != null;
        }

        @Implementation
        protected CppSharedPtr registerNativeListener(CppSharedPtr p, @ClassName("com.brabevel.core.obstacle.ObstacleManager$Listener") Object listener) {
            return NativeCore.core(p).addListener("obstacle", listener);
        }

        @Implementation protected void removeListener0(CppSharedPtr p, CppSharedPtr ref) { NativeCore.core(p).removeListener(ref); }
    }
}
