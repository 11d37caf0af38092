/*
 * Exposes geofence state kept by a native object to Java callers. Each public query passes the
 * native handle inherited from the base class (nativeRef) to a private native method and returns
 * its result. Building and site handles are wrapped into model objects, and geofence and POI lists
 * are returned as the native side builds them. The static block loads the "multiplatform" library
 * when the class is first initialised, so it is in place before any native method here runs.
 * Listener registration and removal are native implementations of the base class hooks.
 */
package com.brabevel.core.management.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brabevel.NativeAdvertiserBase;
import com.brabevel.core.geofence.Geofence;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.GeofenceManager;
import com.brabevel.core.management.models.Building;
import com.brabevel.core.management.models.Site;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.poi.models.Poi;
import com.brabevel.core.util.CppSharedPtr;

import java.util.ArrayList;
import java.util.List;

public class GeofenceManagerImpl extends NativeAdvertiserBase<GeofenceManager.Listener> implements GeofenceManager {
    static {
        System.loadLibrary("multiplatform");
    }

    /**
     * Two-valued inside/outside marker; it is protected, so subclasses and classes in this package
     * can use it.
     */
    protected enum State {
        IN,
        OUT
    }

    public GeofenceManagerImpl(
            final CppSharedPtr cppGeofenceManager,
            @NonNull final Context context,
            @NonNull final ConfigurationManager configurationManager
    ) {
        // The native handle goes to the base class, which exposes it as nativeRef for every query
        // below; the context and configuration manager are not kept by this class.
        super(cppGeofenceManager);

        Plog.v("GeofenceManager: Constructed.");
    }

    @Nullable
    private native CppSharedPtr getCurrentBuilding0(final CppSharedPtr cppSharedPtr);

    @Nullable
    private native CppSharedPtr getCurrentSite0(final CppSharedPtr cppSharedPtr);

    private native List<Geofence> getInsideGeofences0(final CppSharedPtr cppSharedPtr);

    private native List<Geofence> getAllGlobalGeofences0(final CppSharedPtr cppSharedPtr);

    private native List<Poi> getTriggerPois0(final CppSharedPtr cppSharedPtr, final CppSharedPtr site);

    @Override
    @Nullable
    public Building getCurrentBuilding() {
        // The native side returns null when no building is current; null is logged and returned as
        // is rather than wrapped in a Building.
        final CppSharedPtr cppSharedPtr = getCurrentBuilding0(nativeRef);

        if (cppSharedPtr == null) {
            Plog.w("Current building is null");
            return null;
        } else {
            return new Building(cppSharedPtr);
        }
    }

    @Override
    public Site getCurrentSite() {
        // Works like getCurrentBuilding: it can return null even though it carries no @Nullable
        // annotation, so callers must check.
        final CppSharedPtr cppSharedPtr = getCurrentSite0(nativeRef);

        if (cppSharedPtr == null) {
            Plog.w("Current site is null");
            return null;
        } else {
            return new Site(cppSharedPtr);
        }
    }

    @Override
    public List getInsideGeofences() {
        return getInsideGeofences0(nativeRef);
    }

    @Override
    public List getAllGlobalGeofences() {
        return getAllGlobalGeofences0(nativeRef);
    }

    @Override
    public List getTriggerPois(final Site site) {
        // A null site means "use the current site". When no site is current, an empty list is
        // returned instead of calling native code without a site handle.
        if (site == null) {
            final Site currentSite = getCurrentSite();
            if (currentSite == null) {
                return new ArrayList();
            }
            return getTriggerPois0(nativeRef, currentSite.cppSharedPtr);
        }
        return getTriggerPois0(nativeRef, site.cppSharedPtr);
    }

    @Override
    protected native CppSharedPtr registerNativeListener(final CppSharedPtr cppSharedPtr, @NonNull final Listener listener);

    @Override
    protected native void removeListener0(final CppSharedPtr cppSharedPtr, final CppSharedPtr cppSharedPtr1);
}
