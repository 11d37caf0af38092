package stubs.core;

import com.brabevel.core.util.CppSharedPtr;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native site content (library "multiplatform"): SiteManagerImpl (sites, buildings by internal
 * and external identifier, mapped beacons, data-changed listeners), DataManagerImpl (site data loading with its
 * callbacks, running / done / ready) and the Site, Building and Level models. Sites are served only behind the
 * licence check.
 */
public final class SiteShadows {
    private SiteShadows() {}

    @Implements(className = "com.brabevel.core.site.SiteManagerImpl", isInAndroidSdk = false)
    public static class ShadowSiteManagerImpl {
        @Implementation
        protected CppSharedPtr registerNativeListener(CppSharedPtr p, @ClassName("com.brabevel.core.site.SiteManager$Listener") Object listener) {
            return NativeCore.core(p).addListener("site", listener);
        }

        @Implementation protected void removeListener0(CppSharedPtr p, CppSharedPtr ref) { NativeCore.core(p).removeListener(ref); }

        @Implementation
        public CppSharedPtr getSiteFromInternalIdentifier0(CppSharedPtr p, int id) {
            for (Content.Site s : NativeCore.core(p).servedSites()) if (s.id == id) return NativeCore.ptr(s);
            return null;
        }

        @Implementation
        public CppSharedPtr getSiteFromExternalIdentifier0(CppSharedPtr p, String id) {
            for (Content.Site s : NativeCore.core(p).servedSites()) if (s.externalId.equals(id)) return NativeCore.ptr(s);
            return null;
        }

        @Implementation
        public CppSharedPtr getBuildingFromInternalIdentifier0(CppSharedPtr p, int id) {
            for (Content.Site s : NativeCore.core(p).servedSites()) {
                for (Content.Building b : s.buildings) if (b.id == id) return NativeCore.ptr(b);
            }
            return null;
        }

        @Implementation
        public CppSharedPtr getBuildingFromExternalIdentifier0(CppSharedPtr p, String id) {
            for (Content.Site s : NativeCore.core(p).servedSites()) {
                for (Content.Building b : s.buildings) if (b.externalId.equals(id)) return NativeCore.ptr(b);
            }
            return null;
        }

        @Implementation
        public CppSharedPtr[] getSites0(CppSharedPtr p) {
            List<Content.Site> sites = NativeCore.core(p).servedSites();
            CppSharedPtr[] ptrs = new CppSharedPtr[sites.size()];
            for (int i = 0; i < ptrs.length; i++) ptrs[i] = NativeCore.ptr(sites.get(i));
            return ptrs;
        }

        /** The beacons mapped on that site, building and level; null when there are none. */
        @Implementation
        public CppSharedPtr[] getMappedBeacons0(CppSharedPtr p, int siteId, int buildingId, int level) {
            NativeCore core = NativeCore.core(p);
            List<CppSharedPtr> found = new ArrayList<>();
            for (Content.Beacon b : core.running ? core.content.beacons : new ArrayList<Content.Beacon>()) {
                if (b.lvl != null && b.lvl.building.site.id == siteId && b.building == buildingId && b.level == level) {
                    found.add(NativeCore.ptr(b));
                }
            }
            return found.isEmpty() ? null : found.toArray(new CppSharedPtr[0]);
        }
    }

    @Implements(className = "com.brabevel.core.management.DataManagerImpl", isInAndroidSdk = false)
    public static class ShadowDataManagerImpl {
        @Implementation
        protected CppSharedPtr registerNativeListener(CppSharedPtr p, @ClassName("com.brabevel.core.management.DataManager$Listener") Object listener) {
            return NativeCore.core(p).addListener("data", listener);
        }

        @Implementation protected void removeListener0(CppSharedPtr p, CppSharedPtr ref) { NativeCore.core(p).removeListener(ref); }
        @Implementation protected void loadDataForSite0(CppSharedPtr p, int siteId, boolean autoScheduleUpdates) { NativeCore.core(p).loadSite(siteId); }
        @Implementation protected boolean isRunning0(CppSharedPtr p) { return NativeCore.core(p).isLoading(); }
        @Implementation protected void waitUntilDone0(CppSharedPtr p) { NativeCore.core(p).waitUntilLoaded(); }
        @Implementation protected boolean isContentForSiteReady0(CppSharedPtr p, int siteId) { return NativeCore.core(p).isSiteReady(siteId); }
    }

    @Implements(className = "com.brabevel.core.management.models.Site", isInAndroidSdk = false)
    public static class ShadowSite {
        @Implementation protected int getInternalIdentifier0(CppSharedPtr s) { return NativeCore.<Content.Site>of(s).id; }
        @Implementation protected String getTitle0(CppSharedPtr s) { return NativeCore.<Content.Site>of(s).title; }

        @Implementation
        protected CppSharedPtr[] getBuildings0(CppSharedPtr s) {
            List<Content.Building> buildings = NativeCore.<Content.Site>of(s).buildings;
            CppSharedPtr[] ptrs = new CppSharedPtr[buildings.size()];
            for (int i = 0; i < ptrs.length; i++) ptrs[i] = NativeCore.ptr(buildings.get(i));
            return ptrs;
        }

        @Implementation
        protected Object getBoundingBox0(CppSharedPtr s) {
            return boundingBox(NativeCore.<Content.Site>of(s).bounds);
        }
    }

    @Implements(className = "com.brabevel.core.management.models.Building", isInAndroidSdk = false)
    public static class ShadowBuilding {
        @Implementation protected int getInternalIdentifier0(CppSharedPtr b) { return NativeCore.<Content.Building>of(b).id; }
        @Implementation protected String getTitle0(CppSharedPtr b) { return NativeCore.<Content.Building>of(b).title; }
        @Implementation protected CppSharedPtr getSite0(CppSharedPtr b) { return NativeCore.ptr(NativeCore.<Content.Building>of(b).site); }

        @Implementation
        protected CppSharedPtr[] getLevels0(CppSharedPtr b) {
            List<Content.Level> levels = NativeCore.<Content.Building>of(b).levels;
            CppSharedPtr[] ptrs = new CppSharedPtr[levels.size()];
            for (int i = 0; i < ptrs.length; i++) ptrs[i] = NativeCore.ptr(levels.get(i));
            return ptrs;
        }

        @Implementation
        protected CppSharedPtr getDefaultLevel0(CppSharedPtr b) {
            Content.Building building = NativeCore.of(b);
            for (Content.Level l : building.levels) if (l.index == building.defaultLevel) return NativeCore.ptr(l);
            return building.levels.isEmpty() ? null : NativeCore.ptr(building.levels.get(0));
        }

        @Implementation
        protected Object getBoundingBox0(CppSharedPtr b) {
            return boundingBox(NativeCore.<Content.Building>of(b).bounds);
        }
    }

    @Implements(className = "com.brabevel.core.management.models.Level", isInAndroidSdk = false)
    public static class ShadowLevel {
        @Implementation protected int getIndex0(CppSharedPtr l) { return NativeCore.<Content.Level>of(l).index; }
        @Implementation protected String getTitle0(CppSharedPtr l) { return NativeCore.<Content.Level>of(l).title; }
        @Implementation protected CppSharedPtr getBuilding0(CppSharedPtr l) { return NativeCore.ptr(NativeCore.<Content.Level>of(l).building); }
    }

    static Object boundingBox(Content.Bounds b) {
        return b == null ? null : Jni.newObject("com.brabevel.core.positioning.model.BoundingBox", b.north, b.east, b.south, b.west);
    }
}
