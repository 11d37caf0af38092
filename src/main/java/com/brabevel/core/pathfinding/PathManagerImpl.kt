/*
 * Implements path finding by forwarding each call to native code, along with the stored shared
 * pointer. Both session-start overloads reject an empty destination list with a warning and return
 * null before native code is reached. The PoiContainer overload starts the session with the
 * container's POI list. Mode changes are turned into integer codes. Path calculation, with or
 * without a source, and distance estimates go straight to external functions.
 */
package com.brabevel.core.pathfinding

import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.poi.models.PoiContainer
import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.CppSharedPtr

class PathManagerImpl constructor(cppPathManager: CppSharedPtr) : PathManager {

    /**
     * The pointer is passed to every external call below and is never replaced, so all calls act
     * on the same native path manager.
     */
    private val nativePtr: CppSharedPtr = cppPathManager

    override fun startPathSession(destination: PoiContainer): PathSession? {

        // The POI list goes to the same external call as the LocationAware overload, so its
        // elements are used as LocationAware destinations.
        val poiList = destination.poiList

        // Catching the empty case here means native code only starts sessions with at least one
        // destination, and callers get null instead of a session.
        return if (poiList.isEmpty()) {
            Plog.w("Please provide a non destination list to start PathSession")
            null
        } else {
            startPathSession0(nativePtr, poiList)
        }

    }

    override fun startPathSession(destinations: List<LocationAware>): PathSession? {

        return if (destinations.isEmpty()) {
            Plog.w("Please provide a non destination list to start PathSession")
            null
        } else {
            startPathSession0(nativePtr, destinations)
        }
    }

    override fun setCurrentMode(newMode: PathFindingMode) {
        // These are the codes the native side receives: EASY becomes 1, ACCESSIBLE becomes 2, and
        // every other mode becomes 0. A new mode with no branch here is therefore sent as 0.
        val mode: Int =
            when (newMode) {
                PathFindingMode.EASY -> {
                    1
                }
                PathFindingMode.ACCESSIBLE -> {
                    2
                }
                else -> {
                    0
                }

            }

        setCurrentMode0(nativePtr, mode)
    }

    override fun calculatePath(
        source: LocationAware,
        destinations: List<LocationAware>
    ): Path? {
        return calculatePath0(nativePtr, source, destinations)
    }

    override fun calculatePath(destinations: List<LocationAware>): Path? {
        // This is like the two-argument overload, but no source is sent, so choosing a start point
        // is left to native code.
        return calculatePathWithoutSource0(nativePtr, destinations)
    }

    override fun getApproximateDistance(first: LocationAware, second: LocationAware): Double {
        return getApproximateDistance0(nativePtr, first, second)
    }

    private external fun setCurrentMode0(ptrPathManager: CppSharedPtr?, mode: Int)
    private external fun getApproximateDistance0(
        ptrPathManager: CppSharedPtr?,
        first: LocationAware,
        second: LocationAware
    ): Double

    private external fun calculatePath0(
        ptrPathManager: CppSharedPtr?,
        source: LocationAware,
        destinations: List<LocationAware>?
    ): Path?

    private external fun calculatePathWithoutSource0(
        ptrPathManager: CppSharedPtr?,
        destinations: List<LocationAware>?
    ): Path?

    private external fun startPathSession0(
        ptrPathManager: CppSharedPtr?,
        destinationPath: List<LocationAware>
    ): PathSession


    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
