/*
 * Wraps a native session handle and lets NativeAdvertiserBase manage listeners, with its
 * registerNativeListener and removeListener0 overridden here as externals. destination is read
 * from native once and cached. currentPath calls native on every read, so two reads can return
 * different Path objects. Every call passes the base class's nativeRef.
 */
package com.brabevel.core.pathfinding.session

import com.brabevel.NativeAdvertiserBase
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

/**
 * Guidance to a destination that follows the user's position, backed by a native shared pointer.
 * The native core recalculates the path as the user moves and reports to the listeners.
 */
@JniAccess
class PathSession(cppSharedPtr: CppSharedPtr) : NativeAdvertiserBase<PathSessionListener>(cppSharedPtr) {

    /**
     * Cached after the first read, so later reads return the destination native reported at that
     * moment.
     */
    val destination: LocationAware? by lazy {
        getDestination0(nativeRef)
    }

    /**
     * Read from native on every access, as the path changes while the user moves. Null before the
     * first path is calculated.
     */
    val currentPath: Path?
        get() = getCurrentPath0(nativeRef)

    /**
     * Ends the session; listeners get the Aborted state.
     */
    fun abort() {
        abort0(nativeRef)
    }

    private external fun getDestination0(nativeRef: CppSharedPtr): LocationAware?

    private external fun getCurrentPath0(nativeRef: CppSharedPtr): Path?

    private external fun abort0(nativeRef: CppSharedPtr)

    protected external override fun registerNativeListener(
        nativeRef: CppSharedPtr,
        listener: PathSessionListener
    ): CppSharedPtr

    protected external override fun removeListener0(nativeRef: CppSharedPtr, listenerRef: CppSharedPtr)

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
