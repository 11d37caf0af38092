/*
 * Implements GraphManager by handing each call to native code: the companion loads the
 * multiplatform library, and every query and listener change passes the native reference held by
 * NativeAdvertiserBase to an external function.
 */
package com.brabevel.core.graph.impl

import com.brabevel.NativeAdvertiserBase
import com.brabevel.core.graph.GraphManager
import com.brabevel.core.management.models.Site
import com.brabevel.core.util.CppSharedPtr

internal class GraphManagerImpl(cppGraphManager: CppSharedPtr) : NativeAdvertiserBase<GraphManager.Listener>(cppGraphManager), GraphManager {

    companion object {

        init {
            // Runs when the class is first initialized, so the library is present before any
            // external function below is called.
            System.loadLibrary("multiplatform")
        }
    }

    private external fun hasContentForSite0(nativeRef: CppSharedPtr, siteIdentifier: Int): Boolean

    // Registers the listener on the native side and returns the native wrapper for it
    protected external override fun registerNativeListener(
        nativeRef: CppSharedPtr,
        javaListener: GraphManager.Listener
    ): CppSharedPtr

    protected external override fun removeListener0(nativeRef: CppSharedPtr, nativePtr: CppSharedPtr)

    override fun hasContentForSite(site: Site): Boolean {
        return hasContentForSite0(this.nativeRef, site.internalIdentifier)
    }
}
