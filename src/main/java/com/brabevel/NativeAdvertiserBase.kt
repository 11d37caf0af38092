package com.brabevel

import android.util.ArrayMap

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.util.CppSharedPtr

/**
 * Each listener maps to its native handle so that handle can be released on unregister.
 */
internal abstract class NativeAdvertiserBase : Advertiser {
    @JvmField
    val nativeRef: CppSharedPtr

    private val listeners: MutableMap<PTRListener, CppSharedPtr>

    constructor(nativeRef: CppSharedPtr) {
        listeners = ArrayMap()
        this.nativeRef = nativeRef
    }

    @Synchronized
    fun registerListener(listener: PTRListener) {
        // A listener that is already registered is ignored, so it gets one native registration.
        if (!listeners.containsKey(listener)) {
            listeners[listener] = registerNativeListener(nativeRef, listener)
        }
    }

    protected abstract fun registerNativeListener(
        nativeRef: CppSharedPtr,
        listener: PTRListener
    ): CppSharedPtr

    @Synchronized
    fun unregisterListener(listener: PTRListener) {
        // Unregistering an unknown listener does nothing.
        listeners.remove(listener)?.let(fun (listenerRef: CppSharedPtr) {
            removeListener0(nativeRef, listenerRef)
        })
    }

    protected abstract fun removeListener0(nativeRef: CppSharedPtr, listenerRef: CppSharedPtr)
    override fun addListener(listener: Any) {
        // Throws ClassCastException unless the listener is a PTRListener.
        registerListener(listener as PTRListener)
    }

    override fun removeListener(listener: Any) {
        unregisterListener(listener as PTRListener)
    }
}
