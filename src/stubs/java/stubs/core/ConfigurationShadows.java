/*
 * Robolectric shadows that replace the native methods of three configuration classes with Java
 * code over NativeCore's Config and Section objects. The manager shadow builds a NativeCore.Config
 * for a factor, or for the global scope when the factor is null. The wrapper shadow pairs a
 * configuration handle with a section name in a NativeCore.Section. The section shadow reads
 * values through the core's configValue and writes them into the Config's own map. Handles hold no
 * values themselves: reads go to the core and writes go to the Config behind the handle.
 */
package stubs.core;

import com.brabevel.core.util.CppSharedPtr;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the native configuration (library "multiplatform"): ConfigurationManagerImpl (global and per-factor
 * configurations, runtime update, update listeners), ConfigurationWrapper (a mutable default configuration and the
 * section handles) and ConfigurationSection (keyed get / set). Values are the content's configuration by section
 * and key, overridden by the factor's values, by runtime updates and, in a mutable configuration, by its own.
 * A key the configuration lacks reads as 0, false, "" or an empty list.
 */
public final class ConfigurationShadows {
    private ConfigurationShadows() {}

    @Implements(className = "com.brabevel.core.management.ConfigurationManagerImpl", isInAndroidSdk = false)
    public static class ShadowConfigurationManagerImpl {
        @Implementation
        protected CppSharedPtr getConfiguration0(CppSharedPtr p, int factorId) {
            // Builds a new Config on every call, so two calls for the same factor give distinct
            // handles. Here and in getGlobalConfiguration0 the last argument is false, while the
            // mutable default in createDefaultConfiguration0 passes true.
            return NativeCore.ptr(new NativeCore.Config(NativeCore.core(p), factorId, false));
        }

        @Implementation
        protected CppSharedPtr getGlobalConfiguration0(CppSharedPtr p) {
            return NativeCore.ptr(new NativeCore.Config(NativeCore.core(p), null, false));
        }

        @Implementation
        protected void updateRuntimeConfiguration0(CppSharedPtr p, @ClassName("com.brabevel.core.configuration.MutableConfiguration") Object update) {
            // The update's Config is found by reading its cppConfiguration field by name and
            // looking that handle up with NativeCore.of; the whole Config then goes to the core as
            // a runtime update.
            NativeCore.core(p).updateRuntimeConfiguration(NativeCore.of((CppSharedPtr) Jni.field(update, "cppConfiguration")));
        }

        @Implementation
        protected CppSharedPtr registerNativeListener(CppSharedPtr p, @ClassName("com.brabevel.core.management.ConfigurationManager$Listener") Object listener) {
            // Listeners join the core's configuration channel, and they are removed through the
            // same core removeListener that every other listener kind uses.
            return NativeCore.core(p).addListener("configuration", listener);
        }

        @Implementation protected void removeListener0(CppSharedPtr p, CppSharedPtr ref) { NativeCore.core(p).removeListener(ref); }
    }

    @Implements(className = "com.brabevel.core.configuration.ConfigurationWrapper", isInAndroidSdk = false)
    public static class ShadowConfigurationWrapper {
        @Implementation
        protected CppSharedPtr createDefaultConfiguration0() {
            // This native receives no handle, so the core comes from NativeCore.current(); some
            // core must be current when a default configuration is created.
            return NativeCore.ptr(new NativeCore.Config(NativeCore.current(), null, true));
        }

        /**
         * Each getter pairs the configuration handle with a fixed name, which must match a section
         * key in the content's configuration JSON.
         */
        @Implementation protected CppSharedPtr getAppStateManagerConfiguration0(CppSharedPtr c) { return section(c, "appStateManager"); }
        @Implementation protected CppSharedPtr getAugmentedRealityConfiguration0(CppSharedPtr c) { return section(c, "augmentedReality"); }
        @Implementation protected CppSharedPtr getDataManagerConfiguration0(CppSharedPtr c) { return section(c, "dataManager"); }
        @Implementation protected CppSharedPtr getGeofenceManagerConfiguration0(CppSharedPtr c) { return section(c, "geofenceManager"); }
        @Implementation protected CppSharedPtr getLocationSharingConfiguration0(CppSharedPtr c) { return section(c, "locationSharing"); }
        @Implementation protected CppSharedPtr getPathManagerConfiguration0(CppSharedPtr c) { return section(c, "pathManager"); }
        @Implementation protected CppSharedPtr getPoiManagerConfiguration0(CppSharedPtr c) { return section(c, "poiManager"); }
        @Implementation protected CppSharedPtr getPositionManagerConfiguration0(CppSharedPtr c) { return section(c, "positionManager"); }
        @Implementation protected CppSharedPtr getSdkConfiguration0(CppSharedPtr c) { return section(c, "sdk"); }
        @Implementation protected CppSharedPtr getUserInterfaceConfiguration0(CppSharedPtr c) { return section(c, "userInterface"); }

        private static CppSharedPtr section(CppSharedPtr config, String name) {
            return NativeCore.ptr(new NativeCore.Section(NativeCore.of(config), name));
        }
    }

    @Implements(className = "com.brabevel.core.configuration.ConfigurationSection", isInAndroidSdk = false)
    public static class ShadowConfigurationSection {
        @Implementation
        protected double getFloat0(CppSharedPtr s, String key) {
            JsonElement e = value(s, key);
            // Gson parses a string primitive here, so a stored "2.5" reads as 2.5, while a
            // non-numeric string makes getAsDouble throw NumberFormatException.
            return e == null ? 0 : e.getAsDouble();
        }

        @Implementation
        protected boolean getBoolean0(CppSharedPtr s, String key) {
            JsonElement e = value(s, key);
            // For a non-boolean primitive, Gson compares its text with "true" ignoring case, so
            // "TRUE" reads true while "yes" and the number 1 read false.
            return e != null && e.getAsBoolean();
        }

        @Implementation
        protected int getInteger0(CppSharedPtr s, String key) {
            JsonElement e = value(s, key);
            return e == null ? 0 : e.getAsInt();
        }

        @Implementation
        protected String getString0(CppSharedPtr s, String key) {
            JsonElement e = value(s, key);
            return e == null ? "" : e.getAsString();
        }

        @Implementation
        protected List<String> getStringList0(CppSharedPtr s, String key) {
            JsonElement e = value(s, key);
            List<String> list = new ArrayList<>();
            // Each item goes through getAsString, so a JSON number 3 comes back as "3"; a value
            // that is not an array makes getAsJsonArray throw IllegalStateException.
            if (e != null) for (JsonElement item : e.getAsJsonArray()) list.add(item.getAsString());
            return list;
        }

        /**
         * A float is boxed as stored and then widened by getFloat0 when read, so setting 0.1f
         * reads back as 0.10000000149011612, not 0.1.
         */
        @Implementation protected void setFloat0(CppSharedPtr s, String key, float v) { set(s, key, new JsonPrimitive(v)); }
        @Implementation protected void setBoolean0(CppSharedPtr s, String key, boolean v) { set(s, key, new JsonPrimitive(v)); }
        @Implementation protected void setInteger0(CppSharedPtr s, String key, int v) { set(s, key, new JsonPrimitive(v)); }
        @Implementation protected void setString0(CppSharedPtr s, String key, String v) { set(s, key, new JsonPrimitive(v)); }

        @Implementation
        protected void setStringList0(CppSharedPtr s, String key, List<String> v) {
            // The strings are copied into a new JsonArray, so later changes to the caller's list
            // do not reach the stored value.
            JsonArray array = new JsonArray();
            for (String item : v) array.add(item);
            set(s, key, array);
        }

        @Implementation
        protected boolean getIsValid0(CppSharedPtr s) {
            NativeCore.Section section = NativeCore.of(s);
            return section.config.core.hasSection(section.config, section.name);
        }

        private static JsonElement value(CppSharedPtr s, String key) {
            NativeCore.Section section = NativeCore.of(s);
            // The whole Config is passed, so the core sees both its factor and its own map when
            // resolving the key.
            return section.config.core.configValue(section.config, section.name, key);
        }

        /** Sets a mutable configuration's own value (only mutable sections have setters). */
        private static void set(CppSharedPtr s, String key, JsonElement value) {
            NativeCore.Section section = NativeCore.of(s);
            // computeIfAbsent creates the section's map on the first write, and later writes of
            // the same key replace the value. The inner map is a ConcurrentHashMap, so a null key
            // throws NullPointerException.
            section.config.own.computeIfAbsent(section.name, k -> new ConcurrentHashMap<>()).put(key, value);
        }
    }
}
