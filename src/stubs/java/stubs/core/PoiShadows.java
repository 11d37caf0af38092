/*
 * Replaces the native methods of the library's POI manager, container, group and POI classes with
 * Robolectric shadows backed by the loaded content. Every handle resolves through NativeCore to a
 * content object; queries gather a place's POIs through served(), filter or sort them, and return
 * a handle to a new Container. A PoiGroup handle also resolves to a Container, one of those built
 * by groups(), so group accessors read its first POI. Listeners join the core's "poi" channel.
 */
package stubs.core;

import com.brabevel.core.util.CppSharedPtr;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Stands in for the native POI store (library "multiplatform"): PoiManagerImpl (POIs of a site, building or level
 * with type filters and proximity sort, by name, by identifier, search by name and keywords, all types), the
 * PoiContainer and PoiGroup results (POIs of one name and type form a group) and the Poi model. A site's POIs are
 * served once its content is loaded; before that the queries answer null (search and types: nothing).
 */
public final class PoiShadows {
    private PoiShadows() {}

    /** What a PoiContainer handle points to; its groups are the POIs of one name and type, in order. */
    static final class Container {
        /**
         * Kept as given; groups() sorts each group's own new list, never this one.
         */
        final List<Content.Poi> pois;

        Container(List<Content.Poi> pois) {
            this.pois = pois;
        }

        /** When the core has a user position on the POIs' site, a group's POIs come nearest first. */
        List<Container> groups() {
            // Name and type are joined with a newline, so "Lobby" of two types forms two groups;
            // the linked map keeps groups in order of their first POI.
            Map<String, List<Content.Poi>> groups = new LinkedHashMap<>();
            for (Content.Poi p : pois) groups.computeIfAbsent(p.name + "\n" + p.type, k -> new ArrayList<>()).add(p);
            NativeCore core = NativeCore.current();
            Loc position = core == null ? null : core.positioning.current;
            List<Container> list = new ArrayList<>();
            for (List<Content.Poi> g : groups.values()) {
                Content.Level level = g.get(0).lvl;
                // Sorting needs a geo-valid position on the same site object as the group's first
                // POI's level; otherwise content order stays. List.sort is stable, so equal
                // distances keep their order.
                if (position != null && position.isGeoValid() && level != null && position.site == level.building.site) {
                    g.sort(Comparator.comparingDouble(poi -> core.paths.approximateDistance(position, poi.loc())));
                }
                list.add(new Container(g));
            }
            return list;
        }
    }

    @Implements(className = "com.brabevel.core.management.PoiManagerImpl", isInAndroidSdk = false)
    public static class ShadowPoiManagerImpl {
        @Implementation
        protected boolean hasContentForSite0(CppSharedPtr p, int siteId) {
            // The same readiness test served() applies before answering any query.
            return NativeCore.core(p).isSiteReady(siteId);
        }

        /**
         * Plain, by-name and proximity queries all go through query(); by-name calls pass no type
         * filter and never sort.
         */
        @Implementation protected CppSharedPtr getPoisForSite0(CppSharedPtr p, CppSharedPtr site, List<String> types) { return query(p, site, types, null, false); }
        @Implementation protected CppSharedPtr getPoisForBuilding0(CppSharedPtr p, CppSharedPtr building, List<String> types) { return query(p, building, types, null, false); }
        @Implementation protected CppSharedPtr getPoisForLevel0(CppSharedPtr p, CppSharedPtr level, List<String> types) { return query(p, level, types, null, false); }
        @Implementation protected CppSharedPtr getPoisForSiteWithName0(CppSharedPtr p, CppSharedPtr site, String name) { return query(p, site, null, name, false); }
        @Implementation protected CppSharedPtr getPoisForBuildingWithName0(CppSharedPtr p, CppSharedPtr building, String name) { return query(p, building, null, name, false); }
        @Implementation protected CppSharedPtr getPoisForLevelWithName0(CppSharedPtr p, CppSharedPtr level, String name) { return query(p, level, null, name, false); }

        @Implementation
        protected CppSharedPtr getPoisForSiteWithShouldSortByProximity0(CppSharedPtr p, CppSharedPtr site, List<String> types, boolean sort) {
            return query(p, site, types, null, sort);
        }

        @Implementation
        protected CppSharedPtr getPoisForBuildingWithShouldSortByProximity0(CppSharedPtr p, CppSharedPtr building, List<String> types, boolean sort) {
            return query(p, building, types, null, sort);
        }

        @Implementation
        protected CppSharedPtr getPoisForLevelWithShouldSortByProximity0(CppSharedPtr p, CppSharedPtr level, List<String> types, boolean sort) {
            return query(p, level, types, null, sort);
        }

        @Implementation
        protected CppSharedPtr getPoiWithIdentifier0(CppSharedPtr p, CppSharedPtr site, String id) {
            // Null while the site's content isn't loaded; an identifier matches the POI's id or
            // its external id, first match in content order.
            List<Content.Poi> pois = served(NativeCore.core(p), site);
            if (pois == null) return null;
            for (Content.Poi poi : pois) {
                if (poi.id.equals(id) || id.equals(poi.externalId)) return NativeCore.ptr(poi);
            }
            return null;
        }

        @Implementation protected CppSharedPtr searchPoisInSite0(CppSharedPtr p, CppSharedPtr site, String query, List<String> types) { return search(p, site, query, types); }
        @Implementation protected CppSharedPtr searchPoisInBuilding0(CppSharedPtr p, CppSharedPtr building, String query, List<String> types) { return search(p, building, query, types); }

        @Implementation
        protected List<String> getAllPoiTypes0(CppSharedPtr p, CppSharedPtr site) {
            // The sorted set drops duplicate types and orders them; a site not yet ready gives an
            // empty list.
            TreeSet<String> types = new TreeSet<>();
            List<Content.Poi> pois = served(NativeCore.core(p), site);
            if (pois != null) for (Content.Poi poi : pois) types.add(poi.type);
            return new ArrayList<>(types);
        }

        @Implementation
        protected CppSharedPtr registerNativeListener(CppSharedPtr p, @ClassName("com.brabevel.core.management.PoiManager$Listener") Object listener) {
            // The returned handle is what removeListener0 later passes back.
            return NativeCore.core(p).addListener("poi", listener);
        }

        @Implementation protected void removeListener0(CppSharedPtr p, CppSharedPtr ref) { NativeCore.core(p).removeListener(ref); }

        /** The POIs in a site, building or level whose site content is loaded; null when it is not. */
        private static List<Content.Poi> served(NativeCore core, CppSharedPtr place) {
            // Anything neither a site nor a building is taken as a level; both the predicate and
            // the site follow from that choice.
            Object o = NativeCore.of(place);
            Predicate<Content.Poi> in = o instanceof Content.Site ? poi -> poi.lvl.building.site == o
                    : o instanceof Content.Building ? poi -> poi.lvl.building == o : poi -> poi.lvl == o;
            Content.Site site = o instanceof Content.Site ? (Content.Site) o
                    : o instanceof Content.Building ? ((Content.Building) o).site : ((Content.Level) o).building.site;
            // Readiness is per site, so a building or level is answered only once its whole site
            // is ready.
            if (!core.isSiteReady(site.id)) return null;
            List<Content.Poi> list = new ArrayList<>();
            // POIs without a level are left out before the predicate, which reads it; the list is
            // fresh, so callers may filter and sort it in place.
            for (Content.Poi poi : core.content.pois) if (poi.lvl != null && in.test(poi)) list.add(poi);
            return list;
        }

        private static CppSharedPtr query(CppSharedPtr p, CppSharedPtr place, List<String> types, String name, boolean sortByProximity) {
            NativeCore core = NativeCore.core(p);
            List<Content.Poi> pois = served(core, place);
            if (pois == null) return null;
            // A null or empty type list filters nothing; a name must equal the POI's name ignoring
            // case, with no partial match.
            pois.removeIf(poi -> (types != null && !types.isEmpty() && !types.contains(poi.type))
                    || (name != null && !poi.name.equalsIgnoreCase(name)));
            Loc position = core.positioning.current;
            // Sorts by approximate distance, straight line plus level changes, only when asked and
            // a geo-valid position exists.
            if (sortByProximity && position != null && position.isGeoValid()) {
                pois.sort(Comparator.comparingDouble(poi -> core.paths.approximateDistance(position, poi.loc())));
            }
            return NativeCore.ptr(new Container(pois));
        }

        /** Every word of the query begins a word of the name (ranked first) or of a keyword; no query: all. */
        private static CppSharedPtr search(CppSharedPtr p, CppSharedPtr place, String query, List<String> types) {
            // Unlike query(), a site not yet ready yields an empty container rather than null.
            List<Content.Poi> pois = served(NativeCore.core(p), place);
            List<Content.Poi> byName = new ArrayList<>(), byKeyword = new ArrayList<>();
            for (Content.Poi poi : pois == null ? new ArrayList<Content.Poi>() : pois) {
                // The type list must be non-null here; an empty one allows every type.
                if (!types.isEmpty() && !types.contains(poi.type)) continue;
                // Each POI lands once: name matches first, keyword matches only when the name
                // failed; both lists keep content order.
                if (matches(query, poi.name)) byName.add(poi);
                else if (matches(query, String.join(" ", poi.keywords))) byKeyword.add(poi);
            }
            byName.addAll(byKeyword);
            return NativeCore.ptr(new Container(byName));
        }

        private static boolean matches(String query, String text) {
            // Text splits on runs of anything but letters and digits, the trimmed query on
            // whitespace; each query word must begin some text word, in any order. "main ent" and
            // "ent main" both match "Main Entrance", "trance" does not. A blank query leaves one
            // empty word, which matches every text.
            String[] words = text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
            for (String q : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                boolean found = q.isEmpty();
                for (String w : words) found |= w.startsWith(q);
                if (!found) return false;
            }
            return true;
        }
    }

    @Implements(className = "com.brabevel.core.poi.models.PoiContainer", isInAndroidSdk = false)
    public static class ShadowPoiContainer {
        /**
         * The container's POIs become handles in list order.
         */
        @Implementation protected List<CppSharedPtr> getPoiList0(CppSharedPtr c) { return ptrs(NativeCore.<Container>of(c).pois); }

        @Implementation
        protected List<CppSharedPtr> getPoiGroupList0(CppSharedPtr c) {
            // groups() runs on every call, so proximity order follows the current position.
            return ptrs(NativeCore.<Container>of(c).groups());
        }

        /**
         * The new handle points to the group's own Container, not a copy.
         */
        @Implementation protected CppSharedPtr createPoiContainerFromPoiGroup0(CppSharedPtr group) { return NativeCore.ptr(NativeCore.<Container>of(group)); }

        @Implementation
        protected CppSharedPtr createPoiContainerFromPoi0(CppSharedPtr poi) {
            List<Content.Poi> list = new ArrayList<>();
            list.add(NativeCore.of(poi));
            return NativeCore.ptr(new Container(list));
        }
    }

    @Implements(className = "com.brabevel.core.poi.models.PoiGroup", isInAndroidSdk = false)
    public static class ShadowPoiGroup {
        @Implementation protected List<CppSharedPtr> getPoiList0(CppSharedPtr g) { return ptrs(NativeCore.<Container>of(g).pois); }
        /**
         * Groups built by groups() hold at least one POI, all sharing name and type, so the first
         * POI speaks for the group.
         */
        @Implementation protected String getTitle0(CppSharedPtr g) { return NativeCore.<Container>of(g).pois.get(0).name; }
        @Implementation protected String getType0(CppSharedPtr g) { return NativeCore.<Container>of(g).pois.get(0).type; }
        @Implementation protected String getDescription0(CppSharedPtr g) { return NativeCore.<Container>of(g).pois.get(0).description; }
    }

    @Implements(className = "com.brabevel.core.poi.models.Poi", isInAndroidSdk = false)
    public static class ShadowPoi extends LocationShadows.ShadowFeature {
        @Implementation
        protected String toString0(CppSharedPtr p) {
            Content.Poi poi = NativeCore.of(p);
            return "Poi(" + poi.id + ", " + poi.name + ", " + poi.type + ")";
        }

        @Implementation protected String getTitle0(CppSharedPtr p) { return NativeCore.<Content.Poi>of(p).name; }

        @Implementation
        protected String getDescription0(CppSharedPtr p) {
            String description = NativeCore.<Content.Poi>of(p).description;
            // A missing description comes back as an empty string.
            return description == null ? "" : description;
        }

        /**
         * Returns copies, so callers changing the map or list leave the content untouched.
         */
        @Implementation protected Map<String, String> getExtraData0(CppSharedPtr p) { return new LinkedHashMap<>(NativeCore.<Content.Poi>of(p).extraData); }
        @Implementation protected List<String> getKeywords0(CppSharedPtr p) { return new ArrayList<>(NativeCore.<Content.Poi>of(p).keywords); }
        @Implementation protected String getSearchType0(CppSharedPtr p) { return NativeCore.<Content.Poi>of(p).type; }
        @Implementation protected String getImageUrl0(CppSharedPtr p) { return NativeCore.<Content.Poi>of(p).imageUrl; }
        @Implementation protected String getIconUrl0(CppSharedPtr p) { return NativeCore.<Content.Poi>of(p).iconUrl; }
        /**
         * Serialisation is the POI id alone; deserialize0 looks it up in the current core's
         * content and throws IllegalArgumentException for an unknown id.
         */
        @Implementation protected String serialize0(CppSharedPtr p) { return NativeCore.<Content.Poi>of(p).id; }

        @Implementation
        protected static CppSharedPtr deserialize0(String id) {
            Content.Poi poi = NativeCore.current().content.poi(id);
            if (poi == null) throw new IllegalArgumentException("No POI " + id);
            return NativeCore.ptr(poi);
        }

        /**
         * Equal means both handles resolve to the very same content object.
         */
        @Implementation protected static boolean isEqual0(CppSharedPtr a, CppSharedPtr b) { return NativeCore.of(a) == NativeCore.of(b); }
        @Implementation public static boolean isPoi0(CppSharedPtr p) { return NativeCore.of(p) instanceof Content.Poi; }
    }

    /**
     * One handle per object, in list order.
     */
    static List<CppSharedPtr> ptrs(List<?> objects) {
        List<CppSharedPtr> list = new ArrayList<>();
        for (Object o : objects) list.add(NativeCore.ptr(o));
        return list;
    }
}
