/*
 * Finds walking routes over the content graph and runs path sessions that follow them as the
 * position changes. calculate runs one Dijkstra pass from the graph node nearest the start and
 * picks the destination with the lowest total cost. It rebuilds the node chain from the
 * previous-node map, adds the start and destination points at its ends and derives the directions
 * from it. startSession registers a session; onPosition then checks arrival, recalculates each
 * live session and notifies its listeners, while end and clear retire sessions through the one
 * shared list so each ends once.
 */
package stubs.core;

import com.brabevel.core.util.CppSharedPtr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the native core's path finder and path sessions. A path is the shortest route over the content's
 * graph (edges walkable both ways, a level change costing {@link #LEVEL_CHANGE_METRES} per level) from the graph node
 * nearest the start to the node nearest the closest destination, leaving out the nodes the site's obstacles close;
 * the pathfinding mode leaves out stairs (easy) or stairs and escalators (accessible). Directions come from the turns
 * along it and its portals, the travel time from its length at walking speed. A session recalculates its path on
 * every position, ends Arrived within the arrival threshold of its destination, Failed when no path is left, or
 * Aborted. While the AR add-on runs its AR session, the AR controller's listeners get each path as an AR path.
 */
final class Paths {
    /**
     * Metres per second: a 60 m route gives a travel time of 60 / 1.2 = 50 s, and each Direction
     * divides its own distance the same way.
     */
    static final double WALKING_SPEED = 1.2;
    /**
     * Added once per level between two locations in the same building, so riding from level 0 to
     * level 3 adds 30 on top of the horizontal distance.
     */
    static final double LEVEL_CHANGE_METRES = 10;
    /**
     * Shared by all instances, so every session gets its own listener kind, "pathSession:1",
     * "pathSession:2" and so on.
     */
    private static final AtomicInteger SESSIONS = new AtomicInteger();
    private static final String MODEL = "com.brabevel.core.pathfinding.model.";
    static final String AR_PATH = "com.brabevel.core.augmentedreality.model.ARPath";
    private final NativeCore core;
    /**
     * 0 allows every ride, 1 bars stairs and 2 bars stairs and escalators; any other non-zero
     * value bars stairs only, since allowed() tests just for 0 and 2.
     */
    volatile int mode;
    /**
     * Copy-on-write, so onPosition and clear iterate a snapshot while end() removes sessions from
     * the live list.
     */
    private final List<Session> sessions = new CopyOnWriteArrayList<>();

    /** A point of a path: where it lies, and the graph node there (null at the start and the destination). */
    static final class Step {
        final Loc loc;
        final Content.Node node;

        Step(Loc loc, Content.Node node) {
            this.loc = loc;
            this.node = node;
        }
    }

    static final class Direction {
        final String type, nodeTypeCode, message;
        final float distance, duration;

        Direction(String type, String nodeTypeCode, String message, double distance) {
            this.type = type;
            this.nodeTypeCode = nodeTypeCode;
            this.message = message;
            this.distance = (float) distance;
            this.duration = (float) (distance / WALKING_SPEED);
        }
    }

    /**
     * length sums cost() over consecutive steps, level changes included; destination keeps the
     * chosen library object.
     */
    static final class Route {
        final List<Step> steps;
        final List<Direction> directions;
        final double length, travelTime;
        final Object destination;

        Route(List<Step> steps, List<Direction> directions, double length, Object destination) {
            this.steps = steps;
            this.directions = directions;
            this.length = length;
            this.travelTime = length / WALKING_SPEED;
            this.destination = destination;
        }
    }

    /**
     * state starts "Init", becomes "Active" on the first successful recalculation and ends as
     * Arrived, Failed or Aborted; java is the wrapped PathSession handed to listeners.
     */
    static final class Session {
        final List<Object> destinations;
        final String kind = "pathSession:" + SESSIONS.incrementAndGet();
        volatile Route route;
        volatile String state = "Init";
        Object java;

        Session(List<Object> destinations) {
            this.destinations = destinations;
        }
    }

    Paths(NativeCore core) {
        this.core = core;
    }

    // ---- paths ---------------------------------------------------------------------------------------------------

    /** The shortest path from the location to the nearest reachable destination (LocationAware objects); null if none. */
    Route calculate(Loc from, List<?> destinations) {
        // The core must be running and the start geo-valid; an empty destination list falls
        // through to null below.
        if (!core.running || from == null || !from.isGeoValid() || destinations == null) return null;
        // When the start has a level, only nodes on that level qualify, so a level without graph
        // nodes gives no route.
        Content.Node start = nearestNode(from);
        if (start == null) return null;
        Map<Content.Node, Double> dist = new HashMap<>();
        Map<Content.Node, Content.Node> previous = new HashMap<>();
        // One Dijkstra pass serves every destination: dist holds the cheapest cost to each
        // reachable node, previous its predecessor on that path.
        shortestPaths(start, dist, previous);
        Object best = null;
        Content.Node bestEnd = null;
        double bestCost = Double.MAX_VALUE;
        for (Object destination : destinations) {
            Loc to = locOf(destination);
            Content.Node end = nearestNode(to);
            if (end == null || !dist.containsKey(end)) continue;
            // Straight walk to the start node, plus graph cost, plus straight walk from the end
            // node, e.g. 4 + 120 + 6 = 130. Only a strictly lower cost replaces the best, so ties
            // keep the earlier destination.
            double cost = from.distanceTo(start.loc()) + dist.get(end) + end.loc().distanceTo(to);
            if (cost < bestCost) {
                bestCost = cost;
                best = destination;
                bestEnd = end;
            }
        }
        if (best == null) return null;
        List<Step> steps = new ArrayList<>();
        // The chain ends at the start node, which never gets a predecessor because no cost is
        // negative; after appending the start location and reversing, the list runs start
        // location, nodes, destination point, so a route has at least three steps.
        for (Content.Node n = bestEnd; n != null; n = previous.get(n)) steps.add(new Step(n.loc(), n));
        steps.add(new Step(from, null));
        Collections.reverse(steps);
        steps.add(new Step(locOf(best), null));
        double length = 0;
        for (int i = 1; i < steps.size(); i++) length += cost(steps.get(i - 1).loc, steps.get(i).loc);
        return new Route(steps, directions(steps, best), length, best);
    }

    /** Straight-line distance plus the level changes between two locations. */
    double approximateDistance(Loc a, Loc b) {
        // Ignores the graph and obstacles entirely; POI proximity sorting relies on it.
        return cost(a, b);
    }

    private static double cost(Loc a, Loc b) {
        // Levels count only when both locations have one and lie in the same building object; e.g.
        // 5 m apart on levels 0 and 2 gives 5 + 10 × 2 = 25.
        double levels = a.level != null && b.level != null && a.building == b.building ? Math.abs(a.level.index - b.level.index) : 0;
        return a.distanceTo(b) + LEVEL_CHANGE_METRES * levels;
    }

    private Content.Node nearestNode(Loc loc) {
        Content.Node best = null;
        for (Content.Node n : core.content.graph.nodes) {
            // Ties keep the first node in graph order.
            if (loc.level != null && n.lvl != loc.level) continue;
            if (best == null || loc.distanceTo(n.loc()) < loc.distanceTo(best.loc())) best = n;
        }
        return best;
    }

    private static boolean closed(Content.Node n) {
        List<String> obstacles = n.lvl == null ? null : n.lvl.building.site.obstacles;
        // Nodes without a level are never closed.
        return obstacles != null && obstacles.contains(n.id);
    }

    /** Dijkstra over the graph from the start node, with the edges the mode allows. */
    private void shortestPaths(Content.Node start, Map<Content.Node, Double> dist, Map<Content.Node, Content.Node> previous) {
        // The adjacency is rebuilt on every call, so obstacle and mode changes apply at the next
        // calculation; each edge goes both ways, and edges naming unknown nodes are dropped.
        Map<Content.Node, List<Content.Node>> neighbours = new HashMap<>();
        for (List<String> edge : core.content.graph.edges) {
            Content.Node a = core.content.node(edge.get(0)), b = core.content.node(edge.get(1));
            if (a == null || b == null || !allowed(a, b)) continue;
            neighbours.computeIfAbsent(a, k -> new ArrayList<>()).add(b);
            neighbours.computeIfAbsent(b, k -> new ArrayList<>()).add(a);
        }
        // Entries pair a node with its cost when queued; an entry outdated by a cheaper later one
        // is skipped when polled rather than removed.
        PriorityQueue<Object[]> queue = new PriorityQueue<>((x, y) -> Double.compare((double) x[1], (double) y[1]));
        dist.put(start, 0.0);
        queue.add(new Object[] {start, 0.0});
        while (!queue.isEmpty()) {
            Object[] head = queue.poll();
            Content.Node n = (Content.Node) head[0];
            if ((double) head[1] > dist.get(n)) continue;
            for (Content.Node m : neighbours.getOrDefault(n, Collections.emptyList())) {
                double d = dist.get(n) + cost(n.loc(), m.loc());
                if (d < dist.getOrDefault(m, Double.MAX_VALUE)) {
                    dist.put(m, d);
                    previous.put(m, n);
                    queue.add(new Object[] {m, d});
                }
            }
        }
    }

    /**
     * Nodes an obstacle closes are left out; rides by stairs in easy mode (1), by stairs or escalators in accessible
     * mode (2).
     */
    private boolean allowed(Content.Node a, Content.Node b) {
        if (closed(a) || closed(b)) return false;
        // Only an edge joining two nodes of one portal, a ride, is subject to the mode; the ride's
        // type is read from node a alone.
        if (mode == 0 || a.portal == null || !a.portal.equals(b.portal)) return true;
        String type = a.type == null ? "" : a.type;
        boolean stairs = type.contains("stairs") || type.equals("steps-node");
        return !stairs && !(mode == 2 && type.equals("escalator-node"));
    }

    private static List<Direction> directions(List<Step> steps, Object destination) {
        List<Direction> directions = new ArrayList<>();
        double walked = 0;
        // Only interior steps are visited, each with its neighbours; walked carries the distance
        // since the last direction emitted.
        for (int i = 1; i < steps.size() - 1; i++) {
            Step before = steps.get(i - 1), at = steps.get(i), after = steps.get(i + 1);
            walked += cost(before.loc, at.loc);
            if (samePortal(at, after)) {
                // A run of consecutive steps sharing the portal is one ride; end advances to its
                // last step, the exit.
                int end = i + 1;
                while (end + 1 < steps.size() && samePortal(steps.get(end), steps.get(end + 1))) end++;
                Step exit = steps.get(end);
                String code = at.node.type == null ? "" : at.node.type;
                boolean otherBuilding = at.loc.building != exit.loc.building;
                int rise = exit.loc.level.index - at.loc.level.index;
                // A building change wins over a level change; otherwise the sign of the level
                // index difference picks up, down or same level.
                String type = otherBuilding ? "InterBuildingPortal" : rise > 0 ? "UpwardPortal" : rise < 0 ? "DownwardPortal" : "SameLevelPortal";
                // "escalator-node" becomes "escalator", giving "Take the escalator up to" plus the
                // exit level's title.
                String way = code.replace("-node", "").replace('-', ' ');
                directions.add(new Direction(type, code, "Take the " + way + (rise > 0 ? " up" : rise < 0 ? " down" : "")
                        + " to " + exit.loc.level.title, walked));
                walked = 0;
                // the ride counts towards the next step; the loop goes on at the exit
                for (int k = i + 1; k < end; k++) walked += cost(steps.get(k - 1).loc, steps.get(k).loc);
                i = end - 1;
                continue;
            }
            // No turn is reported right after a ride, or where either adjoining leg is under 0.5
            // m.
            if (samePortal(before, at) || before.loc.distanceTo(at.loc) < 0.5 || at.loc.distanceTo(after.loc) < 0.5) continue;
            // Normalises the bearing change into [-180, 180): from 350 to 10 gives (-340 % 360 +
            // 540) % 360 - 180 = 20, below the 25° threshold; from 0 to 90 gives 90, "Turn Right".
            double turn = ((at.loc.bearingTo(after.loc) - before.loc.bearingTo(at.loc)) % 360 + 540) % 360 - 180;
            double angle = Math.abs(turn);
            if (angle < 25) continue;
            String side = turn > 0 ? "Right" : "Left";
            // Under 60° is slight, under 135° a plain turn, otherwise turning back; a positive
            // change is named Right.
            String type = angle < 60 ? "TurnSlightly" + side : angle < 135 ? "Turn" + side : "RotateBack";
            String message = angle < 60 ? "Bear " + side.toLowerCase() : angle < 135 ? "Turn " + side.toLowerCase() : "Turn back";
            directions.add(new Direction(type, at.node == null ? "" : String.valueOf(at.node.type), message, walked));
            walked = 0;
        }
        // The last leg joins whatever was walked since the last direction, so Destination is
        // always the final direction.
        walked += cost(steps.get(steps.size() - 2).loc, steps.get(steps.size() - 1).loc);
        Object target = destinationObject(destination);
        String name = target instanceof Content.Poi ? ((Content.Poi) target).name : "your destination";
        directions.add(new Direction("Destination", "", "Arrive at " + name, walked));
        return directions;
    }

    /** Two graph nodes of one portal group: a ride (lift, escalator, stairs, ...) between them. */
    private static boolean samePortal(Step a, Step b) {
        return a.node != null && b.node != null && a.node.portal != null && a.node.portal.equals(b.node.portal);
    }

    // ---- sessions ------------------------------------------------------------------------------------------------

    Session startSession(List<Object> destinations) {
        // Destinations are copied, so later changes to the caller's list leave the session alone;
        // without a valid position the route stays null until onPosition.
        Session session = new Session(new ArrayList<>(destinations));
        Loc position = core.positioning.current;
        if (position != null && position.isValid()) session.route = calculate(position, destinations);
        session.java = NativeCore.wrap("com.brabevel.core.pathfinding.session.PathSession", session);
        sessions.add(session);
        return session;
    }

    void onPosition(Loc position) {
        // Read on every position; defaults to 3 m.
        double arrival = core.configDouble("pathManager", "arrivalThresholdInMetres", 3);
        for (Session s : sessions) {
            for (Object destination : s.destinations) {
                Loc to = locOf(destination);
                // A destination without a level counts from any level; otherwise the position must
                // share its level.
                if ((to.level == null || position.sameLevel(to)) && position.distanceTo(to) <= arrival) {
                    end(s, "Arrived");
                    break;
                }
            }
            // A session just ended as Arrived is still in the snapshot but no longer live, so it
            // is skipped.
            if (!sessions.contains(s)) continue;
            Route route = calculate(position, s.destinations);
            if (route == null) {
                end(s, "Failed");
                continue;
            }
            s.route = route;
            // The session's own listeners get the session and the new Path; the AR controller gets
            // an ARPath only while AR has started.
            core.callListeners(s.kind, "onPathSessionCalculatedPath", s.java, path(route));
            if (core.arStarted) core.callListeners("ar", "onARControllerUpdatedPath", NativeCore.wrap(AR_PATH, route));
            // Active is sent only when the state was something else, so repeated recalculations
            // stay quiet.
            if (!"Active".equals(s.state)) updateState(s, "Active");
        }
    }

    void end(Session session, String state) {
        // remove() succeeds only for a live session, so a second end() sends no second update.
        if (sessions.remove(session)) updateState(session, state);
    }

    /** The session's listeners hear its new state, and so does the AR controller, which shows the session. */
    private void updateState(Session session, String state) {
        session.state = state;
        core.callListeners(session.kind, "onPathSessionUpdatedState", session.java, sessionState(state));
        core.callListeners("ar", "onARControllerUpdatedPathSessionState", sessionState(state));
    }

    void clear() {
        for (Session s : sessions) end(s, "Aborted");
    }

    static Object path(Route route) {
        return NativeCore.wrap(MODEL + "Path", route);
    }

    static Object sessionState(String name) {
        return Jni.enumConstant("com.brabevel.core.pathfinding.session.PathSessionState", name);
    }

    static Object directionType(String name) {
        return Jni.enumConstant(MODEL + "PathDirectionType", name);
    }

    /** The location of a library LocationAware object (a POI, a location, a path node, ...). */
    static Loc locOf(Object locationAware) {
        // Resolves the library object's cppSharedPtr field to its content object and returns that
        // object's location.
        return NativeCore.locOf(NativeCore.of((CppSharedPtr) Jni.field(locationAware, "cppSharedPtr")));
    }

    private static Object destinationObject(Object locationAware) {
        return NativeCore.of((CppSharedPtr) Jni.field(locationAware, "cppSharedPtr"));
    }
}
