/*
 * Simulates the native core in memory for Robolectric tests: the shadows of this package turn each
 * native call's handle into an object through the static handle table and then act on the single
 * current core. create builds a core from the params object (files directory, device id,
 * environment), reads its content zip and key-value store, and replaces any earlier core. start
 * walks the state codes to FAILED_VALIDATION. Only the test entry point goes on to REGISTERING and
 * RUNNING, starts the suppliers and queues site loads on the single worker thread. Listener
 * callbacks run on the caller's thread, or on the worker during loads, and the loaded-type map and
 * pending-load count are guarded by the core's monitor, which waiters block on.
 */
package stubs.core;

import android.util.Log;

import com.brabevel.core.util.CppSharedPtr;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the native core library "multiplatform" (every {@code external fun} / {@code native} method of the
 * SDK): one in-memory core behind all the shadows of this package. It keeps the handle table, reads the content zip,
 * runs the lifecycle (start -> CONFIGURING -> VALIDATING -> the licence is refused -> FAILED_VALIDATION; stop -> OFF),
 * serves the configuration, keeps the key-value store and every manager's native listeners, and loads site content.
 * <p>
 * The licence is always refused: nothing here, in a key or in a setting passes it. A test begins behind the licence
 * check with its own call, {@link #beginBehindLicenceCheckForTest()}, which does what a core does after an accepted
 * licence. Static state survives between tests: call {@link #reset()} in an {@code @After}.
 */
public final class NativeCore {
    /**
     * These codes are what setState hands to the library. start only tests state > OFF, so
     * FAILED_VALIDATION (-1) counts as not started and a later start runs validation again.
     */
    static final int OFF = 0, CONFIGURING = 1, VALIDATING = 2, REGISTERING = 3, RUNNING = 4, FAILED_VALIDATION = -1;
    /**
     * A package prefix joined to simple names, e.g. MODELS + "Site" or MODELS + "DataType", for
     * Jni.newObject and Jni.findClass.
     */
    static final String MODELS = "com.brabevel.core.management.models.";

    /** Handle id -> object; ids are never reused, so a stale handle collected late cannot drop a new one. */
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    /**
     * Starts at 1 and only ever increments, so id 0 is never handed out.
     */
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    /**
     * The one core every shadow reaches through current(). It is volatile because both the test
     * thread and the worker thread read it.
     */
    private static volatile NativeCore current;
    /**
     * log drops every level below this one. reset puts it back to 0, which lets every level
     * through.
     */
    static volatile int loggerLevel;

    final Object pointr;
    final File filesDir;
    final String deviceId;
    final Content content;
    /**
     * These three are built during field initialisation, before the constructor body has assigned
     * filesDir, deviceId, content and store.
     */
    final Positioning positioning = new Positioning(this);
    final Paths paths = new Paths(this);
    final Sharing sharing = new Sharing(this);
    /**
     * A single thread runs queued site loads one at a time, in the order they were queued. Being a
     * daemon, it does not keep the JVM alive after a test.
     */
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "native-core");
        t.setDaemon(true);
        return t;
    });
    /**
     * Keyed by kind ("data", "user", "ar", "configuration", ...). A CopyOnWriteArrayList lets a
     * callback add or remove listeners while callListeners iterates over the same list.
     */
    private final Map<String, List<Object>> listeners = new ConcurrentHashMap<>();
    /**
     * Runtime values by section, then key, layered over the content's configuration by
     * configValue. stop never clears it, so updates survive a restart of the same core.
     */
    private final Map<String, Map<String, JsonElement>> runtimeConfiguration = new ConcurrentHashMap<>();
    /**
     * The contents of the storage file in filesDir. Every change rewrites the whole file.
     */
    private final Map<String, String> store;
    /**
     * Site id to the ordinals of the DataType constants already processed. This is a plain
     * HashMap, so it is only touched under this core's monitor.
     */
    private final Map<Integer, Set<Integer>> loaded = new HashMap<>();
    /**
     * Loads queued but not yet finished. It is guarded by the monitor, and waitUntilLoaded waits
     * on it.
     */
    private int pendingLoads;
    volatile int state = OFF;
    /**
     * Set true only after the state reaches RUNNING and cleared first in stop. This flag, not
     * state, decides servedSites, loadSite and AR readiness.
     */
    volatile boolean running;
    /**
     * registerAndRun starts the suppliers only when both of these are non-null.
     */
    Object locationDataSupplier, sensorDataSupplier;
    /**
     * True only between registerAndRun starting the suppliers and stop, so stop calls their stop
     * method once per start.
     */
    private boolean suppliersStarted;
    private boolean arReady;
    volatile boolean arStarted;

    // what the library reports to the core
    volatile int appState;
    /**
     * -1 until the library reports a level.
     */
    volatile float batteryLevel = -1;
    volatile int chargingStatus;
    /**
     * Boxed so that null can mean the library has not reported yet.
     */
    volatile Boolean hasInternet;
    volatile String networkProxy;
    /**
     * Feature code to state code. updateArReadiness reads feature 6.
     */
    final Map<Integer, Integer> featureStates = new ConcurrentHashMap<>();
    volatile float[] rotationVector;

    // user session
    volatile Object userSession;
    /**
     * Taken from the default locale when the core is built, and replaced only by
     * setPreferredLanguage.
     */
    volatile String preferredLanguage = Locale.getDefault().getLanguage();

    /**
     * Reads the params fields reflectively. The environment goes through String.valueOf, so a null
     * becomes "null" and falls to the default name. For example, "QA" opens
     * filesDir/PointrContent-qa.zip.
     */
    private NativeCore(Object pointr, Object params) {
        this.pointr = pointr;
        this.filesDir = new File((String) Jni.field(params, "filesDirectory"));
        this.deviceId = (String) Jni.field(params, "deviceId");
        this.content = Content.read(new File(filesDir, contentFileName(String.valueOf(Jni.field(params, "environment")))));
        this.store = readStore();
    }

    // ---- test-only entry points -----------------------------------------------------------------------------------

    /** The core that {@code Pointr.with} built, or null. */
    public static NativeCore current() {
        return current;
    }

    /**
     * Does what the core does after an accepted licence, which this stand-in never gives: REGISTERING (a user session),
     * RUNNING, the suppliers started ({@code LocationDataSupplierImpl.start()}, {@code SensorDataSupplierImpl.start()}),
     * the GPS geofences handed to Play services and the content of every site served. Only tests call it, after
     * {@code Pointr.getPointr().start()} has ended in FAILED_VALIDATION.
     */
    public static void beginBehindLicenceCheckForTest() {
        NativeCore core = current;
        // Accepts VALIDATING as well as FAILED_VALIDATION, so the test can go on whether or not
        // start has finished refusing.
        if (core == null || (core.state != VALIDATING && core.state != FAILED_VALIDATION)) {
            throw new IllegalStateException("Call Pointr.with(...) and start() first");
        }
        core.registerAndRun();
    }

    /** Drops the core, every handle and the logger level: the static state tests must not share. */
    public static void reset() {
        NativeCore core = current;
        // current is nulled before the worker stops, so no shadow reaches the dropped core. Any
        // handle from the previous test then makes of() throw.
        current = null;
        if (core != null) core.worker.shutdownNow();
        HANDLES.clear();
        loggerLevel = 0;
    }

    /** What the library last reported: battery level (0..1), charging code, internet, proxy, feature states. */
    public float batteryLevel() { return batteryLevel; }
    public int chargingStatus() { return chargingStatus; }
    public Boolean hasInternet() { return hasInternet; }
    public String networkProxy() { return networkProxy; }
    /**
     * A read-only view backed by the live map, so it shows later reports too.
     */
    public Map<Integer, Integer> featureStates() { return Collections.unmodifiableMap(featureStates); }

    /** The library's location data supplier the core was handed, through which readings and fixes reach it. */
    public Object locationDataSupplier() { return locationDataSupplier; }

    // ---- handles -------------------------------------------------------------------------------------------------

    /** A new handle (a shared_ptr copy) to the object. */
    static CppSharedPtr ptr(Object o) {
        // Every call takes a fresh id, even for an object that already has one. Two handles to the
        // same object are therefore independent, and deleting one leaves the other valid.
        long id = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(id, o);
        return CppSharedPtr.create(id);
    }

    @SuppressWarnings("unchecked")
    static <T> T of(CppSharedPtr p) {
        // A null handle gives null. A handle that was deleted or cleared by reset throws instead.
        // The cast is unchecked, so a handle of the wrong type fails with a ClassCastException
        // where the caller assigns the result.
        if (p == null) return null;
        Object o = HANDLES.get(p.get());
        if (o == null) throw new IllegalStateException("No native object behind handle " + p.get());
        return (T) o;
    }

    static void deleteHandle(long id) {
        HANDLES.remove(id);
    }

    /** The core behind a manager handle. */
    static NativeCore core(CppSharedPtr p) {
        return of(p);
    }

    /** A library model object (Site, Building, Level, Poi, ...) wrapping a new handle to the object. */
    static Object wrap(String className, Object o) {
        // Each call makes a new Java object with a new handle, so wrapping the same site twice
        // gives two distinct but equivalent wrappers.
        return o == null ? null : Jni.newObject(className, ptr(o));
    }

    /** Where a native object lies: a location itself, a POI / node / beacon, a path step, a geofence's centre. */
    static Loc locOf(Object o) {
        if (o instanceof Loc) return (Loc) o;
        if (o instanceof Content.Placed) return ((Content.Placed) o).loc();
        if (o instanceof Paths.Step) return ((Paths.Step) o).loc;
        if (o instanceof Content.Geofence) return ((Content.Geofence) o).loc();
        throw new IllegalStateException("No location for " + o);
    }

    static Object site(Content.Site s) { return wrap(MODELS + "Site", s); }
    static Object building(Content.Building b) { return wrap(MODELS + "Building", b); }
    static Object level(Content.Level l) { return wrap(MODELS + "Level", l); }
    static Object poi(Content.Poi p) { return wrap("com.brabevel.core.poi.models.Poi", p); }

    // ---- lifecycle -------------------------------------------------------------------------------------------------

    static NativeCore create(Object pointr, Object params) {
        NativeCore core = new NativeCore(pointr, params);
        NativeCore old = current;
        // The old core's worker is stopped, but its handles stay in the table until reset.
        if (old != null) old.worker.shutdownNow();
        current = core;
        return core;
    }

    /** The file name {@code Pointr.with} gives the content zip in each environment. */
    private static String contentFileName(String environment) {
        switch (environment) {
            case "DEV": return "PointrContent-dev.zip";
            case "QA": return "PointrContent-qa.zip";
            case "PREPROD": return "PointrContent-pre.zip";
            case "INTERNAL": return "PointrContent-int.zip";
            // Also covers an unknown environment and the string "null".
            default: return "PointrContent.zip";
        }
    }

    void start() {
        // CONFIGURING through RUNNING return here. OFF (0) and FAILED_VALIDATION (-1) go on. For
        // example, after stop the state is OFF, so start validates again.
        if (state > OFF) return; // already started; after OFF or a failure, validation runs again
        setState(CONFIGURING);
        // the configuration is served from the content; listeners hear it is (re)loaded
        callListeners("configuration", "onConfigurationUpdate");
        setState(VALIDATING);
        // Level 3 maps to a warning in log.
        log(3, "NativeCore", "Licence refused");
        setState(FAILED_VALIDATION);
    }

    void stop() {
        // running is cleared first so that updateArReadiness below sees it false and loadSite
        // refuses new loads. Loads already queued still run.
        running = false;
        if (suppliersStarted) {
            suppliersStarted = false;
            Jni.call(locationDataSupplier, "stop");
            Jni.call(sensorDataSupplier, "stop");
        }
        paths.clear();
        positioning.clear();
        // Clearing under the monitor and calling notifyAll wakes waitUntil. It rechecks, finds
        // nothing loaded and waits on until its timeout.
        synchronized (this) {
            loaded.clear();
            notifyAll();
        }
        // With running false, readiness drops to false, and the AR listeners hear it only if it
        // was true.
        updateArReadiness();
        // Back to OFF, so start may run again.
        setState(OFF);
    }

    /**
     * The AR controller is ready while the core runs, AR is enabled in the configuration and the library reported
     * AR (feature 6) as ready to use (state 14); its listeners hear each change, and a new listener hears the
     * current readiness. An AR session itself is run by the AR add-on (see {@link #arSessionChanged}).
     */
    void updateArReadiness() {
        // For example, running true, augmentedReality.isEnabled true and featureStates {6: 14}
        // give ready. A missing feature 6 counts as 0, which gives not ready.
        boolean ready = running && configBoolean("augmentedReality", "isEnabled") && featureStates.getOrDefault(6, 0) == 14;
        if (ready != arReady) {
            arReady = ready;
            callListeners("ar", "onARControllerChangedReadyState", ready);
        }
    }

    CppSharedPtr addArListener(Object listener) {
        CppSharedPtr ref = addListener("ar", listener);
        // The current readiness is sent after the listener is added, so it also hears every later
        // change.
        Jni.call(listener, "onARControllerChangedReadyState", arReady);
        return ref;
    }

    /**
     * The AR add-on started or ended its AR session: the AR controller is Started or Stopped, and while started it
     * shows the paths of the path sessions (see {@link Paths}). Called by the add-on's stand-in activity.
     */
    public static void arSessionChanged(boolean started) {
        NativeCore core = current;
        // No-op without a core or when the state is unchanged. It does not check arReady.
        if (core == null || core.arStarted == started) return;
        core.arStarted = started;
        core.callListeners("ar", "onARControllerChangedState",
                Jni.enumConstant("com.brabevel.core.augmentedreality.ARControllerState", started ? "Started" : "Stopped"));
    }

    private void registerAndRun() {
        // The state goes to RUNNING before running is set. Between the two steps servedSites still
        // returns no sites.
        setState(REGISTERING);
        userSession = newUserSession();
        setState(RUNNING);
        running = true;
        callListeners("user", "onUserManagerUserSessionUpdated", userSession);
        // Without both suppliers, no positioning state is advertised and no GPS geofences are
        // registered, but the sites still load.
        if (locationDataSupplier != null && sensorDataSupplier != null) {
            suppliersStarted = true;
            Jni.call(locationDataSupplier, "start");
            Jni.call(sensorDataSupplier, "start");
            positioning.advertiseServiceState(Jni.call(locationDataSupplier, "getState"));
            positioning.registerGpsGeofences();
        }
        // Only queues each load and returns. Use waitUntilLoaded or waitUntil before reading site
        // content.
        for (Content.Site site : content.sites) loadSite(site.id);
        updateArReadiness();
    }

    void setState(int newState) {
        state = newState;
        Jni.call(pointr, "setState", newState);
    }

    Object newUserSession() {
        // Example: "ab-cdef12-34" becomes "abcdef1234", then "ABCDEF12". A null device id gives an
        // empty short id. A new random session id is made on every call.
        String shortId = deviceId == null ? "" : deviceId.replace("-", "").substring(0, 8).toUpperCase();
        return Jni.newObject("com.brabevel.core.management.UserSession", UUID.randomUUID().toString(), deviceId,
                preferredLanguage, shortId);
    }

    void setPreferredLanguage(String language) {
        // Language listeners hear the change first. A new session is made only when one exists, so
        // before registerAndRun only the language changes.
        preferredLanguage = language;
        callListeners("user", "onUserManagerPreferredLanguageUpdated", language);
        if (userSession != null) {
            userSession = newUserSession();
            callListeners("user", "onUserManagerUserSessionUpdated", userSession);
        }
    }

    // ---- site content --------------------------------------------------------------------------------------------

    /** Sites whose content is served: all of them behind the licence check, none before. */
    List<Content.Site> servedSites() {
        // Returns the content's own list, not a copy.
        return running ? content.sites : Collections.emptyList();
    }

    /** Loads a site's content on the core thread: every data type in turn, with the data manager's callbacks. */
    void loadSite(int siteId) {
        // running is checked when the load is requested. An unknown site or a stopped core is
        // logged and never counted in pendingLoads.
        Content.Site site = running ? content.site(siteId) : null;
        if (site == null) {
            log(3, "NativeCore", "No content to load for site " + siteId);
            return;
        }
        synchronized (this) {
            // Counted before the task is queued, so a waitUntilLoaded called right after loadSite
            // already sees the load.
            pendingLoads++;
        }
        worker.execute(() -> {
            try {
                // Every DataType constant, in declaration order. The ordinal of each one is what
                // loaded records.
                Object[] dataTypes = Jni.findClass(MODELS + "DataType").getEnumConstants();
                // site(site) makes a new wrapper and handle for every callback.
                callListeners("data", "onDataManagerStartDataManagementForSite", site(site), false);
                for (Object type : dataTypes) {
                    callListeners("data", "onDataManagerBeginProcessingDataForSite", site(site), type, false);
                    synchronized (this) {
                        // Recorded between the begin and end callbacks. A listener in the last end
                        // callback therefore already sees isSiteReady true.
                        loaded.computeIfAbsent(siteId, k -> new HashSet<>()).add(((Enum<?>) type).ordinal());
                    }
                    callListeners("data", "onDataManagerEndProcessingDataForSite", site(site), type, false, true, new ArrayList<>());
                }
                callListeners("data", "onDataManagerCompleteAllForSite", site(site), true, false, new ArrayList<>());
                callListeners("data", "onDataManagerReadyForSite", site(site));
                callListeners("site", "onSiteManagerDataChanged");
                callListeners("poi", "onPoiManagerChangedPoisForSite", site(site));
                callListeners("graph", "onGraphManagerChangedGraphForSite", site(site));
                callListeners("obstacle", "onObstacleManagerChangedObstaclesForSite", site(site));
                callListeners("featureType", "onFeatureTypeCoordinatorFeatureTypesChanged");
            } catch (RuntimeException e) {
                log(4, "NativeCore", "Loading site " + siteId + " failed: " + e);
            } finally {
                // In finally, so the count always drops and waiters always wake, even after a
                // failure.
                synchronized (this) {
                    pendingLoads--;
                    notifyAll();
                }
            }
        });
    }

    synchronized boolean isLoading() {
        return pendingLoads > 0;
    }

    synchronized void waitUntilLoaded() {
        // Waits for every queued load, not just one site. On interrupt it returns early with the
        // interrupt flag set again.
        while (pendingLoads > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    synchronized boolean isSiteReady(int siteId) {
        Set<Integer> types = loaded.get(siteId);
        // Ready when the set holds as many ordinals as DataType has constants, i.e. every type.
        return types != null && types.size() == Jni.findClass(MODELS + "DataType").getEnumConstants().length;
    }

    /** Blocks until every given site has every given data type, or the timeout passes; true if they all have. */
    synchronized boolean waitUntil(int[] siteIds, int[] dataTypes, double timeoutSeconds) {
        // For example, 0.5 seconds gives 500,000,000 ns. A zero or negative timeout returns the
        // result of the first check.
        long deadline = System.nanoTime() + (long) (timeoutSeconds * 1e9);
        while (true) {
            boolean all = true;
            for (int site : siteIds) {
                Set<Integer> types = loaded.get(site);
                // An empty siteIds list gives true at once. An empty dataTypes list only needs
                // each site to have at least one type recorded.
                for (int type : dataTypes) all &= types != null && types.contains(type);
                if (dataTypes.length == 0) all &= types != null;
            }
            long left = deadline - System.nanoTime();
            if (all) return true;
            if (left <= 0) return false;
            try {
                // Releases the monitor while waiting. loadSite's and stop's notifyAll wake it, and
                // the loop rechecks after any wakeup.
                TimeUnit.NANOSECONDS.timedWait(this, left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    // ---- listeners -----------------------------------------------------------------------------------------------

    /** A registered native listener: what registerNativeListener returns a handle to. */
    static final class ListenerRef {
        /**
         * remove uses equals on the listener, so a listener added twice stays registered until
         * both handles are removed.
         */
        final String kind;
        final Object listener;

        ListenerRef(String kind, Object listener) {
            this.kind = kind;
            this.listener = listener;
        }
    }

    CppSharedPtr addListener(String kind, Object listener) {
        // Duplicates are allowed. Each registration gets its own handle.
        listeners.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(listener);
        return ptr(new ListenerRef(kind, listener));
    }

    void removeListener(CppSharedPtr ref) {
        // Throws if the handle was already removed from the table.
        ListenerRef r = of(ref);
        List<Object> list = listeners.get(r.kind);
        if (list != null) list.remove(r.listener);
    }

    boolean hasListeners(String kind) {
        List<Object> list = listeners.get(kind);
        return list != null && !list.isEmpty();
    }

    /** Calls the callback on every listener of that kind, on this thread, as the native core's JNI callbacks do. */
    void callListeners(String kind, String method, Object... args) {
        List<Object> list = listeners.get(kind);
        if (list == null) return;
        // An exception from one listener goes to the caller, and the listeners after it do not
        // hear the callback.
        for (Object listener : list) Jni.call(listener, method, args);
    }

    // ---- configuration -------------------------------------------------------------------------------------------

    /** A configuration handle: the served one (global or of a factor), or a mutable one with its own values. */
    static final class Config {
        final NativeCore core;
        /**
         * null means the global configuration. own is null for a served configuration.
         */
        final Integer factor;
        final Map<String, Map<String, JsonElement>> own;

        Config(NativeCore core, Integer factor, boolean mutable) {
            this.core = core;
            this.factor = factor;
            this.own = mutable ? new ConcurrentHashMap<>() : null;
        }
    }

    /** A configuration section handle. */
    static final class Section {
        final Config config;
        final String name;

        Section(Config config, String name) {
            this.config = config;
            this.name = name;
        }
    }

    /** A value as served: a mutable configuration's own value, else the runtime update, else the content's. */
    JsonElement configValue(Config config, String section, String key) {
        // The order is own, then runtime, then content. For example, a mutable configuration
        // holding augmentedReality.isEnabled false answers false even if a runtime update set it
        // true.
        for (Map<String, Map<String, JsonElement>> layer : java.util.Arrays.asList(config.own, runtimeConfiguration)) {
            Map<String, JsonElement> values = layer == null ? null : layer.get(section);
            if (values != null && values.containsKey(key)) return values.get(key);
        }
        return content.config(config.factor, section, key);
    }

    /** A value of the served global configuration. */
    JsonElement configValue(String section, String key) {
        // A new served global handle on every call, with no own layer.
        return configValue(new Config(this, null, false), section, key);
    }

    double configDouble(String section, String key, double orElse) {
        JsonElement e = configValue(section, key);
        // A missing value gives orElse.
        return e == null ? orElse : e.getAsDouble();
    }

    boolean configBoolean(String section, String key) {
        JsonElement e = configValue(section, key);
        // A missing value counts as false.
        return e != null && e.getAsBoolean();
    }

    boolean hasSection(Config config, String section) {
        // True if the section is in any layer. The content check ignores the factor.
        return (config.own != null && config.own.containsKey(section)) || runtimeConfiguration.containsKey(section)
                || content.configuration.containsKey(section);
    }

    /** Applies a runtime update (the values set on a mutable configuration) and tells the listeners. */
    void updateRuntimeConfiguration(Config update) {
        // update must be a mutable configuration, since only those have own. Keys it sets
        // overwrite runtime values, and other keys stay.
        for (Map.Entry<String, Map<String, JsonElement>> e : update.own.entrySet()) {
            runtimeConfiguration.computeIfAbsent(e.getKey(), k -> new ConcurrentHashMap<>()).putAll(e.getValue());
        }
        // Listeners hear the update after the merge, so a configValue made in the callback sees
        // the new values.
        callListeners("configuration", "onConfigurationUpdate");
    }

    // ---- key-value store (kept in filesDir, as the native storage is) ---------------------------------------------

    private Map<String, String> readStore() {
        // A missing file gives an empty store. An unreadable file is logged and also gives an
        // empty store, because putAll runs only after a successful parse.
        File file = new File(filesDir, "PointrStorage.json");
        Map<String, String> map = new ConcurrentHashMap<>();
        try {
            if (file.isFile()) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                map.putAll(new Gson().<Map<String, String>>fromJson(text, new TypeToken<Map<String, String>>() {}.getType()));
            }
        } catch (Exception e) {
            log(4, "NativeCore", "Unreadable storage: " + e);
        }
        return map;
    }

    /**
     * Not synchronized: the ConcurrentHashMap is read directly.
     */
    String getValue(String key) {
        return store.get(key);
    }

    synchronized void putValue(String key, String value) {
        // A null value deletes the key, like deleteValue.
        if (value == null) store.remove(key); else store.put(key, value);
        writeStore();
    }

    synchronized void deleteValue(String key) {
        store.remove(key);
        writeStore();
    }

    private void writeStore() {
        try {
            // A failed write is only logged, and the in-memory store keeps the new value.
            Files.write(new File(filesDir, "PointrStorage.json").toPath(), new Gson().toJson(store).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log(4, "NativeCore", "Storage not written: " + e);
        }
    }

    /**
     * The core's clock, the one the library stamps readings with: under Robolectric that is Robolectric's clock, not
     * the machine's, which this uninstrumented stand-in would otherwise read.
     */
    static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    // ---- log -----------------------------------------------------------------------------------------------------

    /** The core's logger: levels 0 verbose .. 4 error, below the set level dropped. */
    static void log(int level, String tag, String message) {
        // The check uses the raw level, before clamping.
        if (level < loggerLevel) return;
        // For example, level 3 gives WARN. Level 7 is clamped to 4 (ERROR), and a negative level
        // to VERBOSE.
        int priority = new int[] {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR}[Math.max(0, Math.min(4, level))];
        Log.println(priority, "Pointr", tag + ": " + message);
    }
}
