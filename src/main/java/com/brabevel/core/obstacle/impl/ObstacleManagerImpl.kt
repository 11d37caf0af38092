/*
 * Forwards obstacle queries to a native implementation through the held native reference, and
 * supplies the native listener register and remove functions that the base class declares.
 */
package com.brabevel.core.obstacle.impl

import com.brabevel.NativeAdvertiserBase
import com.brabevel.core.management.models.Site
import com.brabevel.core.obstacle.ObstacleManager
import com.brabevel.core.util.CppSharedPtr

internal class ObstacleManagerImpl(cppObstacleManager: CppSharedPtr) : NativeAdvertiserBase<ObstacleManager.Listener>(cppObstacleManager),
    ObstacleManager {

    override fun hasContentForSite(site: Site): Boolean {
        // Only the site's internal identifier crosses to native code, so the Site object itself is
        // never passed over.
        return hasContentForSite0(nativeRef, site.internalIdentifier)
    }

    private external fun hasContentForSite0(nativeRef: CppSharedPtr, siteId: Int): Boolean
    override external fun registerNativeListener(
        nativeRef: CppSharedPtr,
        listener: ObstacleManager.Listener
    ): CppSharedPtr

    override external fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)

    companion object {
        init {
            // The companion's initialiser loads the native library when the class is first used,
            // so the external functions can be resolved before any call.
            System.loadLibrary("multiplatform")
        }
    }
}
