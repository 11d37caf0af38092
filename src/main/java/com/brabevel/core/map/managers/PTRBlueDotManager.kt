/*
 * Draws the user's location dot on an OpenGL surface laid over the map and supplies the renderer
 * with what to draw when it asks. attachMapFragment creates the GLSurfaceView and renderer, adds
 * the view to the map view and registers for process lifecycle events. The renderer then calls
 * onBlueDotParametersRequested, which reads the fragment's current location, projects it to screen
 * coordinates on the main thread and returns visibility flags with geometry. lastRenderInfo keeps
 * the latest result as a fallback for stale locations or failed projections, and detach undoes the
 * attachment. Being a singleton, it serves one map fragment at a time.
 */
package com.brabevel.core.map.managers

import android.graphics.PixelFormat
import android.graphics.PointF
import android.opengl.GLSurfaceView
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.Projection
import com.brabevel.core.map.models.PTRBlueDotRendererListener
import com.brabevel.core.map.models.PTRRenderComponentInfo
import com.brabevel.core.map.models.PTRRenderInfo
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.map.views.bluedot.PTRBlueDotRenderer
import com.brabevel.core.positioning.model.CalculatedLocation
import java.lang.ref.WeakReference
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the fragment and surface view only weakly, so this singleton does not keep them alive.
 */
object PTRBlueDotManager: LifecycleObserver, PTRBlueDotRendererListener {

    private var mapFragmentRef: WeakReference<PTRMapFragment>? = null
    private var blueDotVisible: Boolean = false
    private var blueDotEnabled: Boolean = false
    private var highHeadingAccuracy: Boolean = false

    private var renderer: PTRBlueDotRenderer? = null
    private var glSurfaceViewRef: WeakReference<GLSurfaceView>? = null
    private val glSurfaceView: GLSurfaceView?
        get() = glSurfaceViewRef?.get()

    private val projection: Projection?
        get() = mapFragmentRef?.get()?.projection

    // Map size is read on each use, so it follows resizes and later map fragments
    private val mapWidth: Float
        get() = mapFragmentRef?.get()?.mapFragmentBinding?.mapView?.width?.toFloat() ?: 0f
    private val mapHeight: Float
        get() = mapFragmentRef?.get()?.mapFragmentBinding?.mapView?.height?.toFloat() ?: 0f

    /**
     * Every early exit goes through here: it clears the flags and returns hidden, disabled info
     * with no geometry. lastRenderInfo is left untouched.
     */
    private fun resetRenderState(): PTRRenderInfo {
        blueDotVisible = false
        blueDotEnabled = false
        highHeadingAccuracy = false

        return PTRRenderInfo(false, false, false, null)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    internal fun onEnterForeground() {
        // Resumes GL rendering when the app returns to the foreground; the ON_STOP handler below
        // pauses it.
        glSurfaceView?.onResume()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    internal fun onEnterBackground() {
        glSurfaceView?.onPause()
    }

    private var lastRenderInfo: PTRRenderComponentInfo? = null

    override fun onBlueDotParametersRequested(): PTRRenderInfo {
        val mapFragment = mapFragmentRef?.get() ?: return resetRenderState()
        val worker = mapFragment.locationWorker ?: return resetRenderState()
        val currentLocation = worker.currentLocation ?: return resetRenderState()

        if (!currentLocation.isGeoValid) {
            return resetRenderState()
        }

        // A location under 400 ms old is used as is; otherwise the cached position is used. For
        // example, a fix 600 ms old falls back to lastRenderInfo's position, which may itself be
        // older.
        val renderableLocation = (if (System.currentTimeMillis() - currentLocation.timestamp < 400) {
            currentLocation
        } else {
            lastRenderInfo?.blueDotPosition
        }) ?: return resetRenderState()

        if (!renderableLocation.isGeoValid) {
            return resetRenderState()
        }

        val isCurrentLocationValid = renderableLocation.isGeoValid
        // A location that passes isGeoValid but fails isValid shows the dot even when
        // isUserOnDisplayedLevel is false.
        val isCurrentLocationValidEveryZone = isCurrentLocationValid && !renderableLocation.isValid

        // Check if blue dot should be visible based in current location
        if (isCurrentLocationValid && ((mapFragmentRef?.get()?.isUserOnDisplayedLevel ?: false) || isCurrentLocationValidEveryZone)) {
            blueDotVisible = true
            blueDotEnabled = true
            highHeadingAccuracy = renderableLocation.headingAccuracyClass == CalculatedLocation.HeadingAccuracyClass.HIGH
        } else {
            blueDotVisible = false
            blueDotEnabled = false
            highHeadingAccuracy = false
        }

        val mapUserCoordinate: LatLng = LatLng(renderableLocation.lat, renderableLocation.lon)
        val accuracyInMeters = renderableLocation.accuracy

        // Float.MIN_VALUE marks "projection did not run", and the fallback check below tests for
        // it.
        var arBlueDotScreenPositionX = Float.MIN_VALUE
        var arBlueDotScreenPositionY = Float.MIN_VALUE
        var accuracyCircleRadiusInPixels = 0f

        // The permit is taken here and given back by the main-thread coroutine once projection
        // finishes, so the wait below blocks until then.
        val semaphore = Semaphore(1)
        semaphore.acquire()

        CoroutineScope(Dispatchers.Main).launch {
            val arBlueDotScreenPositionPoint: PointF? = projection?.toScreenLocation(mapUserCoordinate)

            projection?.let { currentProjection ->
                // Convert the accuracy in meters to pixels using the ground resolution
                val groundResolution = currentProjection.getMetersPerPixelAtLatitude(mapUserCoordinate.latitude)
                // For example, 5 m accuracy at 0.25 m per pixel gives a 20 px radius.
                accuracyCircleRadiusInPixels = (accuracyInMeters / groundResolution).toFloat()

                // Positions are stored as fractions of the map size, so x = 540 on a 1080 px wide
                // map becomes 0.5.
                arBlueDotScreenPositionX = (arBlueDotScreenPositionPoint?.x ?: 0f) / mapWidth
                arBlueDotScreenPositionY = (arBlueDotScreenPositionPoint?.y ?: 0f) / mapHeight

                // The permit is released only when a projection exists; otherwise the wait below
                // runs its full 100 ms.
                semaphore.release()
            }
        }

        // The wait is capped at 100 ms and its result is ignored; on timeout the sentinel and a
        // zero radius remain. The release restores the permit.
        semaphore.tryAcquire(100, TimeUnit.MILLISECONDS)
        semaphore.release()

        // if projection fails, get saved last position and radius instead
        if (abs(arBlueDotScreenPositionX - Float.MIN_VALUE) < 0.0001
            && System.currentTimeMillis() - (lastRenderInfo?.blueDotPosition?.timestamp ?: 0L) < 400) {
            arBlueDotScreenPositionX = lastRenderInfo?.blueDotScreenPosition?.x ?: arBlueDotScreenPositionX
            arBlueDotScreenPositionY = lastRenderInfo?.blueDotScreenPosition?.y ?: arBlueDotScreenPositionY
            accuracyCircleRadiusInPixels = lastRenderInfo?.accuracyCircleRadius ?: accuracyCircleRadiusInPixels
        }

        var mapBearing = mapFragmentRef?.get()?.bearing ?: 0.0
        // Bearing is brought into (-180, 180], so 270 becomes -90.
        if (mapBearing > 180) mapBearing -= 360

        // Heading is taken as radians and map bearing is subtracted. For example, heading 1.0 with
        // bearing -90 gives 1.0 + 1.571 = 2.571.
        val headingDifferenceInRadians = renderableLocation.heading.toFloat() - Math.toRadians(mapBearing)
        val arBlueDotScreenPosition = PointF(arBlueDotScreenPositionX, arBlueDotScreenPositionY)

        val tilt: Float = mapFragmentRef?.get()?.mapBoxMap?.get()?.cameraPosition?.tilt?.toFloat() ?: 0f

        val renderInfo = PTRRenderComponentInfo(
            renderableLocation,
            arBlueDotScreenPosition,
            tilt,
            accuracyCircleRadiusInPixels,
            headingDifferenceInRadians.toFloat(),
            renderableLocation.headingAccuracy.toFloat()
        )

        // Cached so that later calls can fall back to it.
        lastRenderInfo = renderInfo

        return PTRRenderInfo(
            blueDotVisible,
            blueDotEnabled,
            highHeadingAccuracy,
            renderInfo
        )
    }

    fun attachMapFragment(mapFragment: WeakReference<PTRMapFragment>) {
        mapFragmentRef = mapFragment

        // Once addView runs, the map view holds the only strong reference to this view.
        glSurfaceViewRef = WeakReference(GLSurfaceView(mapFragment.get()?.context))
        renderer = PTRBlueDotRenderer().also { it.setListener(this@PTRBlueDotManager) }

        glSurfaceView?.let { it ->
            it.setEGLContextClientVersion(3)
            it.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            it.holder?.setFormat(PixelFormat.RGBA_8888)
            it.setZOrderMediaOverlay(true)

            val glSurfaceViewLayoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            glSurfaceViewLayoutParams.leftMargin = 0
            glSurfaceViewLayoutParams.topMargin = 0
            // Size is copied from the fragment view once, at attach time, and is not updated on
            // later resizes.
            glSurfaceViewLayoutParams.width = mapFragment.get()?.view?.width?: 0
            glSurfaceViewLayoutParams.height = mapFragment.get()?.view?.height?: 0

            it.layoutParams = glSurfaceViewLayoutParams
            // GLSurfaceView needs the context version and config chooser set before setRenderer,
            // so this call comes last.
            it.setRenderer(renderer!!)
        }

        mapFragment.get()?.mapFragmentBinding?.mapView?.addView(glSurfaceView)

        // Registered last, so the lifecycle callbacks only act on a fully configured view.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * The observer is removed first so that a later ON_START cannot resume a view that is being
     * torn down. Unhooking the listener stops the renderer from calling back. lastRenderInfo is
     * not cleared here.
     */
    fun detach() {
        // Pause glSurfaceView
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        glSurfaceView?.onPause()

        // Remove surface view
        (glSurfaceView?.parent as? ViewGroup)?.removeView(glSurfaceView)

        // Clear renderer
        renderer?.setListener(null)
        renderer = null

        // Clear Surface view
        glSurfaceViewRef?.clear()
        glSurfaceViewRef = null

        // Clear data
        highHeadingAccuracy = false
        blueDotVisible = false
        blueDotEnabled = false

        // Clear data
        mapFragmentRef?.clear()
        mapFragmentRef = null
    }
}
