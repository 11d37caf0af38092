/*
 * Base for advertisers whose listeners are mirrored by native registrations. Each listener maps to
 * the native handle returned by registerNativeListener, and that handle is passed to
 * removeListener0 when the listener is removed. Adding and removing both lock on the instance.
 */
package com.brabevel

import android.util.ArrayMap

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.util.CppSharedPtr

abstract class NativeAdvertiserBase<T : PTRListener> : Advertiser<T> {
    @JvmField
    val nativeRef: CppSharedPtr

    /**
     * Keyed by listener equality; each key holds the handle from its native registration.
     */
    private val listeners: MutableMap<T, CppSharedPtr>

    constructor(nativeRef: CppSharedPtr) {
        listeners = ArrayMap()
        this.nativeRef = nativeRef
    }

    @Synchronized
    fun registerListener(listener: T) {
        // A listener already present is ignored, so the native side registers it only once.
        if (!listeners.containsKey(listener)) {
            listeners[listener] = registerNativeListener(nativeRef, listener)
        }
    }

    protected abstract fun registerNativeListener(
        nativeRef: CppSharedPtr,
        listener: T
    ): CppSharedPtr

    @Synchronized
    fun unregisterListener(listener: T) {
        // An unknown listener is ignored; a known one leaves the map first, then has its handle
        // released natively.
        listeners.remove(listener)?.let(fun (listenerRef: CppSharedPtr) {
            removeListener0(nativeRef, listenerRef)
        })
    }

    protected abstract fun removeListener0(nativeRef: CppSharedPtr, listenerRef: CppSharedPtr)
    override fun addListener(listener: T) {
        registerListener(listener)
    }

    override fun removeListener(listener: T) {
        unregisterListener(listener)
    }
}
