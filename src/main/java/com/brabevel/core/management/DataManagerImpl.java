package com.brabevel.core.management;

import androidx.annotation.NonNull;

import com.brabevel.NativeAdvertiserBase;
import com.brabevel.core.management.models.Site;
import com.brabevel.core.util.CppSharedPtr;

/**
 * Every operation forwards to native code. A site is identified there only by its internal
 * identifier.
 */
class DataManagerImpl extends NativeAdvertiserBase<DataManager.Listener> implements DataManager {


    static {
        System.loadLibrary("multiplatform");
    }

    public DataManagerImpl(CppSharedPtr cppDataManager) {
        super(cppDataManager);
    }

    @Override
    protected native CppSharedPtr registerNativeListener(CppSharedPtr nativeRef, @NonNull Listener listener);
    private native void loadDataForSite0(CppSharedPtr nativeRef, int siteId, boolean autoScheduleUpdates);
    private native boolean isRunning0(CppSharedPtr nativeRef);
    private native void waitUntilDone0(CppSharedPtr nativeRef);
    private native boolean isContentForSiteReady0(CppSharedPtr nativeRef, int siteId);

    @Override
    protected native void removeListener0(CppSharedPtr nativeRef, CppSharedPtr listener);

    /**
     * @param site Site to schedule a data load cycle for.
     * @see #loadDataForSite(Site, boolean)
     */
    @Override
    public void loadDataForSite(@NonNull Site site) {
        // Automatic update scheduling defaults to true.
        loadDataForSite(site, true);
    }

    /**
     * Schedule a data load cycle for the given site.
     *
     * @param site                 Site to schedule a data load cycle for.
     * @param autoScheduleUpdates whether updates for the loaded data are scheduled automatically
     */

    @Override
    public void loadDataForSite(@NonNull Site site, boolean autoScheduleUpdates) {
        // A null site throws NullPointerException here before any native call.
        loadDataForSite0(nativeRef, site.getInternalIdentifier(), autoScheduleUpdates);
    }

    /**
     * Level changes are deliberately ignored by this implementation.
     */
    @Override
    public void handleMapViewLevelChange (Integer newMapViewLevel) {
        // Intentionally empty
    }

    @Override
    public boolean isRunning() {
        return isRunning0(nativeRef);
    }

    @Override
    public void waitUntilDone() {
        waitUntilDone0(nativeRef);
    }

    @Override
    public boolean isSiteContentReady(Site site) {
        // No site has no content. The result comes from the same internal identifier used when
        // loading.
        return site != null && isContentForSiteReady0(nativeRef, site.getInternalIdentifier());
    }

}
