package stubs.core;

import com.brabevel.core.bluetooth.models.RawBeaconData;
import com.brabevel.core.geofence.GeofenceServiceEvent;
import com.brabevel.core.util.CppSharedPtr;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.List;

/**
 * Stands in for the natives of the SDK's entry object and its plain services (library "multiplatform"): Pointr
 * (core creation, start / stop, manager handles, waitUntil, proxy), handle deletion, Plog, the invalid-value
 * sentinels, the key-value store, connectivity, feature availability and feature types, app state and battery, the
 * user manager, location sharing, the location and sensor data suppliers and the AR controller. Every shadow
 * forwards to the one {@link NativeCore}; manager handles point to it.
 */
public final class CoreShadows {
    private CoreShadows() {}

    @Implements(className = "com.brabevel.core.management.Pointr", isInAndroidSdk = false)
    public static class ShadowPointr {
        @RealObject Object real;

        @Implementation
        protected CppSharedPtr createCppPointrObject0(@ClassName("com.brabevel.core.management.models.PointrParams") Object params) {
            return NativeCore.ptr(NativeCore.create(real, params));
        }

        @Implementation protected void startCppPointr0(CppSharedPtr p) { NativeCore.core(p).start(); }
        @Implementation protected void stopCppPointr0(CppSharedPtr p) { NativeCore.core(p).stop(); }
        @Implementation protected CppSharedPtr getCppPathManager0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getCppPositionManager0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getCppGeofenceManager0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getCppDataManager0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getCppConfigurationManager0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getCppLocationSharingManager0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getCppUserManager0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getAppStateCppManager0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getCppPoiManager0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getCppSiteManager0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getFeatureAvailabilityCoordinator0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getFeatureTypeCoordinator0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getCppObstacleManager0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getCppGraphManager0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getCppLocationDataSupplier0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getCppSensorDataSupplier0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getCppInternalDataStorage0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getCppNetworkCoordinator0(CppSharedPtr p) { return manager(p); }
        @Implementation protected CppSharedPtr getCppARController0(CppSharedPtr p) { return manager(p); }

        @Implementation
        protected boolean waitUntil0(CppSharedPtr p, int[] siteIds, int[] dataTypes, double timeoutInSeconds) {
            return NativeCore.core(p).waitUntil(siteIds, dataTypes, timeoutInSeconds);
        }

        @Implementation
        protected void setNetworkProxy0(CppSharedPtr p, String url) {
            NativeCore.core(p).networkProxy = url;
        }

        /** Every manager is a view of the one core: its handle points to the core. */
        private static CppSharedPtr manager(CppSharedPtr p) {
            return NativeCore.ptr(NativeCore.core(p));
        }
    }

    @Implements(className = "com.brabevel.core.util.CppSharedPtrReference$Cleaner", isInAndroidSdk = false)
    public static class ShadowCleaner {
        @Implementation
        protected static void deleteCppPtr0(long cppPtr) {
            NativeCore.deleteHandle(cppPtr);
        }
    }

    @Implements(className = "com.brabevel.core.nativecore.wrappers.Plog", isInAndroidSdk = false)
    public static class ShadowPlog {
        @Implementation
        protected static void LOG(String tag, int lineNumber, String msg, int platformFlag) {
            NativeCore.log(platformFlag, tag + ":" + lineNumber, msg);
        }

        @Implementation
        protected static void setLoggerLevel(int logLevel) {
            NativeCore.loggerLevel = logLevel;
        }
    }

    @Implements(className = "com.brabevel.core.positioning.model.PositioningTypes", isInAndroidSdk = false)
    public static class ShadowPositioningTypes {
        @Implementation protected static int getInvalidInteger() { return Loc.INVALID_INTEGER; }
        @Implementation protected static double getInvalidFloat() { return Loc.INVALID; }
    }

    @Implements(className = "com.brabevel.core.db.InternalKeyValueStore", isInAndroidSdk = false)
    public static class ShadowInternalKeyValueStore {
        @Implementation protected void putValue0(CppSharedPtr s, String key, String value) { NativeCore.core(s).putValue(key, value); }
        @Implementation protected String getValue0(CppSharedPtr s, String key) { return NativeCore.core(s).getValue(key); }
        @Implementation protected void deleteValue0(CppSharedPtr s, String key) { NativeCore.core(s).deleteValue(key); }
    }

    @Implements(className = "com.brabevel.core.connectivity.PTRConnectivityCoordinator", isInAndroidSdk = false)
    public static class ShadowPTRConnectivityCoordinator {
        @Implementation
        protected void setHasInternet0(CppSharedPtr p, boolean hasNetwork) {
            NativeCore.core(p).hasInternet = hasNetwork;
        }
    }

    @Implements(className = "com.brabevel.core.feature.FeatureAvailabilityCoordinator", isInAndroidSdk = false)
    public static class ShadowFeatureAvailabilityCoordinator {
        @Implementation
        protected void updateNativeFeatureStateChanged0(CppSharedPtr p, int feature, int state) {
            NativeCore core = NativeCore.core(p);
            Integer old = core.featureStates.put(feature, state);
            if (old == null || old != state) {
                core.callListeners("featureAvailability", "onFeatureAvailabilityCoordinatorFeatureStateChanged", feature, state);
                core.updateArReadiness();
            }
        }

        @Implementation
        protected int isFeatureAvailable0(CppSharedPtr p, int feature) {
            return NativeCore.core(p).featureStates.getOrDefault(feature, 0);
        }

        @Implementation
        protected CppSharedPtr addListener0(CppSharedPtr p, @ClassName("com.brabevel.core.feature.FeatureAvailabilityCoordinator$Listener") Object listener) {
            return NativeCore.core(p).addListener("featureAvailability", listener);
        }

        @Implementation protected void removeListener0(CppSharedPtr p, CppSharedPtr ref) { NativeCore.core(p).removeListener(ref); }
    }

    @Implements(className = "com.brabevel.core.featuretype.FeatureTypeCoordinator", isInAndroidSdk = false)
    public static class ShadowFeatureTypeCoordinator {
        @Implementation
        protected CppSharedPtr addListener0(CppSharedPtr p, @ClassName("com.brabevel.core.featuretype.FeatureTypeCoordinator$Listener") Object listener) {
            return NativeCore.core(p).addListener("featureType", listener);
        }

        @Implementation protected void removeListener0(CppSharedPtr p, CppSharedPtr ref) { NativeCore.core(p).removeListener(ref); }
    }

    @Implements(className = "com.brabevel.core.management.AppStateManagerImpl", isInAndroidSdk = false)
    public static class ShadowAppStateManagerImpl {
        @Implementation
        protected CppSharedPtr addListener0(CppSharedPtr p, @ClassName("com.brabevel.core.management.AppStateManager$Listener") Object listener) {
            return NativeCore.core(p).addListener("appState", listener);
        }

        @Implementation protected void removeListener0(CppSharedPtr p, CppSharedPtr ref) { NativeCore.core(p).removeListener(ref); }

        /** Listeners hear (new state, old state). */
        @Implementation
        protected void onAppStateChanged0(CppSharedPtr p, int newState) {
            NativeCore core = NativeCore.core(p);
            int old = core.appState;
            core.appState = newState;
            if (old != newState) core.callListeners("appState", "onAppStateManagerChangeState", newState, old);
        }

        @Implementation protected void onBatteryLevelChanged0(CppSharedPtr p, float level) { NativeCore.core(p).batteryLevel = level; }
        @Implementation protected void onChargingStatusChanged0(CppSharedPtr p, int status) { NativeCore.core(p).chargingStatus = status; }
        @Implementation protected int getAppState0(CppSharedPtr p) { return NativeCore.core(p).appState; }
    }

    @Implements(className = "com.brabevel.core.management.UserManagerImpl", isInAndroidSdk = false)
    public static class ShadowUserManagerImpl {
        @Implementation
        protected Object getCurrentUserSession0(CppSharedPtr p) {
            return NativeCore.core(p).userSession;
        }

        @Implementation
        protected void setPreferredLanguage0(CppSharedPtr p, String languageCode) {
            NativeCore.core(p).setPreferredLanguage(languageCode);
        }

        @Implementation
        protected CppSharedPtr registerNativeListener(CppSharedPtr p, @ClassName("com.brabevel.core.management.UserManager$Listener") Object listener) {
            return NativeCore.core(p).addListener("user", listener);
        }

        @Implementation protected void removeListener0(CppSharedPtr p, CppSharedPtr ref) { NativeCore.core(p).removeListener(ref); }
    }

    @Implements(className = "com.brabevel.core.management.LocationSharingManagerImpl", isInAndroidSdk = false)
    public static class ShadowLocationSharingManagerImpl {
        private static final String CALLBACKS = "com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.";
        private static final String MODELS = "com.brabevel.core.locationsharing.models.";

        @Implementation
        protected CppSharedPtr registerNativeListener(CppSharedPtr p, @ClassName("com.brabevel.core.management.LocationSharingManager$Listener") Object listener) {
            return NativeCore.core(p).addListener("locationSharing", listener);
        }

        @Implementation protected void removeListener0(CppSharedPtr p, CppSharedPtr ref) { NativeCore.core(p).removeListener(ref); }

        @Implementation
        protected void startSharingSession0(CppSharedPtr p, String sessionName, long duration,
                                            @ClassName(CALLBACKS + "SessionSharingCallback") Object callback,
                                            @ClassName(MODELS + "LocationSharingNotificationType") Object notificationType,
                                            @ClassName(MODELS + "LocationSharingDirection") Object direction,
                                            List<String> invitedPeerIds) {
            NativeCore.core(p).sharing.start(sessionName, duration, callback, direction, invitedPeerIds);
        }

        @Implementation protected void stopSharingSession0(CppSharedPtr p, String sessionName) { NativeCore.core(p).sharing.stop(sessionName); }
        @Implementation protected void setExternalUserId0(CppSharedPtr p, String id) { NativeCore.core(p).sharing.setExternalUserId(id); }

        @Implementation
        protected void subscribe0(CppSharedPtr p, String subscriberId, String subscriberName, @ClassName(MODELS + "LocationSharingPeerType") Object peerType) {
            NativeCore.core(p).sharing.subscribe(subscriberId, subscriberName);
        }

        @Implementation
        protected void unsubscribe0(CppSharedPtr p, String shortIdentifier, @ClassName(MODELS + "LocationSharingPeerType") Object peerType) {
            NativeCore.core(p).sharing.unsubscribe(shortIdentifier);
        }

        @Implementation
        protected void getLocations0(CppSharedPtr p, @ClassName(MODELS + "LocationSharingPeerType") Object peerType, long frequencySeconds,
                                     @ClassName(CALLBACKS + "GetLocationsCallback") Object callback) {
            NativeCore.core(p).sharing.locations(callback);
        }

        @Implementation
        protected void getAssets0(CppSharedPtr p, @ClassName(CALLBACKS + "GetAssetsCallback") Object callback, long frequencySeconds) {
            NativeCore.core(p).sharing.assets(callback);
        }

        @Implementation
        protected void getAssetLocations0(CppSharedPtr p, String assetId, long delaySeconds, @ClassName(CALLBACKS + "GetLocationsCallback") Object callback) {
            NativeCore.core(p).sharing.assetLocations(assetId, callback);
        }

        @Implementation
        protected void getSubscribers0(CppSharedPtr p, @ClassName(CALLBACKS + "GetSubscribersCallback") Object callback) {
            NativeCore.core(p).sharing.subscribers(callback);
        }
    }

    @Implements(className = "com.brabevel.core.positioning.internal.LocationDataSupplierImpl", isInAndroidSdk = false)
    public static class ShadowLocationDataSupplierImpl {
        @Implementation
        protected CppSharedPtr createAndSetNativeLocationDataSupplier0(CppSharedPtr p,
                @ClassName("com.brabevel.core.positioning.internal.LocationDataSupplierImpl") Object supplier) {
            NativeCore.core(p).locationDataSupplier = supplier;
            return NativeCore.ptr(NativeCore.core(p));
        }

        @Implementation
        protected void advertiseBeaconDataServiceState0(CppSharedPtr p,
                @ClassName("com.brabevel.core.positioning.model.PositioningTypes$PositioningServiceState") Object state) {
            NativeCore.core(p).positioning.advertiseServiceState(state);
        }

        @Implementation
        protected void feedBeaconData0(CppSharedPtr p, RawBeaconData raw) {
            NativeCore.core(p).positioning.onBeacon(raw.getUuid(), raw.getMajor(), raw.getMinor(), raw.getRssi(), raw.getTimestamp());
        }

        @Implementation
        protected void advertiseGeofenceEvent0(CppSharedPtr p, GeofenceServiceEvent event) {
            NativeCore.core(p).positioning.onServiceGeofence(event.getId(), event.getEventType());
        }

        @Implementation
        protected void feedGpsData0(CppSharedPtr p, double lat, double lon, float accuracy, long timestamp) {
            NativeCore.core(p).positioning.onGps(lat, lon, accuracy, timestamp);
        }
    }

    @Implements(className = "com.brabevel.core.sensor.SensorDataSupplierImpl", isInAndroidSdk = false)
    public static class ShadowSensorDataSupplierImpl {
        @Implementation
        protected CppSharedPtr createAndSetNativeSensorDataSupplier0(CppSharedPtr p,
                @ClassName("com.brabevel.core.sensor.SensorDataSupplierImpl") Object supplier) {
            NativeCore.core(p).sensorDataSupplier = supplier;
            return NativeCore.ptr(NativeCore.core(p));
        }

        /** Keeps the rotation vector: the heading of the next positions. */
        @Implementation
        protected void onInertialSensorDataUpdated0(CppSharedPtr p, float[] accelerometer, float[] magnetometer, float[] gyroscope,
                                                    float[] rotationVector, double timestamp) {
            if (rotationVector != null) NativeCore.core(p).rotationVector = rotationVector.clone();
        }

        /** Taken and left unused: this core tells levels apart by beacons, not by air pressure. */
        @Implementation
        protected void onAltitudeDataUpdated0(CppSharedPtr p, float altitude, float pressure, double timestamp) {
        }
    }

    @Implements(className = "com.brabevel.core.augmentedreality.ARControllerImpl", isInAndroidSdk = false)
    public static class ShadowARControllerImpl {
        /** Supported when the library reported AR (feature 6) as ready to use (state 14). */
        @Implementation
        protected boolean isARSupported0(CppSharedPtr p) {
            return NativeCore.core(p).featureStates.getOrDefault(6, 0) == 14;
        }

        @Implementation
        protected CppSharedPtr registerNativeListener(CppSharedPtr p, @ClassName("com.brabevel.core.augmentedreality.ARController$Listener") Object listener) {
            return NativeCore.core(p).addListener("ar", listener);
        }

        @Implementation protected void removeListener0(CppSharedPtr p, CppSharedPtr ref) { NativeCore.core(p).removeListener(ref); }
    }
}
