/*
 * Wraps a native coordinator object and lets Kotlin code subscribe to changes in its feature
 * types. Subscription goes through registerNativeListener to the native addListener0, which
 * returns a native handle for the listener; removal goes through removeListener0 with a native
 * wrapper pointer.
 */
package com.brabevel.core.featuretype

import com.brabevel.NativeAdvertiserBase
import com.brabevel.core.management.PTRListener
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

/**
 * Coordinates feature types and notifies [Listener]s when they change.
 */
open class FeatureTypeCoordinator(
        nativeRef: CppSharedPtr
) : NativeAdvertiserBase<FeatureTypeCoordinator.Listener>(nativeRef) {

    /**
     * Returns the native handle made for this listener, not the listener itself.
     */
    override fun registerNativeListener(ptr: CppSharedPtr, listener: Listener): CppSharedPtr {
        return addListener0(ptr, listener)
    }

    @JniAccess
    interface Listener : PTRListener {

        /**
         * Callback indicating that the collection of [com.brabevel.core.featuretype.FeatureType]s was updated.
         */
        fun onFeatureTypeCoordinatorFeatureTypesChanged()

    }

    companion object {

        init {
            // Loading the library in the companion init means it is loaded when the class is first
            // used, before any external method here can run.
            System.loadLibrary("multiplatform")
        }

    }

    protected external fun addListener0(nativeRef: CppSharedPtr, listener: Listener): CppSharedPtr

    protected external override fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)

}
