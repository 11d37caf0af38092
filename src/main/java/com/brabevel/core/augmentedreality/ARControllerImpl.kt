/*
 * Implements ARController by handing the shared pointer held by NativeAdvertiserBase to native
 * functions. Registering a listener returns a native handle, which removal later takes.
 */
package com.brabevel.core.augmentedreality

import com.brabevel.NativeAdvertiserBase
import com.brabevel.core.util.CppSharedPtr

/**
 * Thin JNI wrapper of the native AR controller.
 */
class ARControllerImpl(nativeRef: CppSharedPtr) : NativeAdvertiserBase<ARController.Listener>(nativeRef), ARController {

    override fun isARSupported(): Boolean {
        return isARSupported0(nativeRef)
    }

    private external fun isARSupported0(nativeRef: CppSharedPtr): Boolean

    protected external override fun registerNativeListener(
        nativeRef: CppSharedPtr,
        listener: ARController.Listener
    ): CppSharedPtr

    protected external override fun removeListener0(nativeRef: CppSharedPtr, listenerRef: CppSharedPtr)

    /**
     * The library loads when the companion initializes, before any instance calls its native
     * functions.
     */
    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
