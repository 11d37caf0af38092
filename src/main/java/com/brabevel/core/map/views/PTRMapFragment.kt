/*
 * Hosts the map widget's MapView and works as a bridge between the Mapbox map and a set of helper
 * workers, the camera manager, the blue dot manager and the shared Pointr managers. The lifecycle
 * callbacks are forwarded to the MapView, and loadMapAsync applies the configured style and adds
 * four named sources. Readiness needs two flags: one set by the first render and one by the style
 * callback. Whichever of the two finishes second runs the operations queued on
 * fragmentReadyTaskHandler and reports onMapReady. Most public methods route through that handler,
 * or through the widget's map-loaded handler, and often post to the main thread, so calls made
 * before readiness are held until the map can serve them.
 */
package com.brabevel.core.map.views

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.android.gestures.RotateGestureDetector
import com.mapbox.android.gestures.StandardScaleGestureDetector
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Projection
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.sources.VectorSource
import com.mapbox.mapboxsdk.net.ConnectivityReceiver
import com.brabevel.LevelViewModelFactory
import com.brabevel.WeakPositionListener
import com.brabevel.BackgroundExecutor
import com.brabevel.MapLevelController
import com.brabevel.PoiNavigator
import com.brabevel.MapTrackingController
import com.brabevel.MapWidgetNotifier
import com.brabevel.ArControllerListener
import com.brabevel.MapAnnotationManager
import com.brabevel.MapCameraManager
import com.brabevel.VisibleSitesNotifier
import com.brabevel.MapBoundsTracker
import com.brabevel.MapFragmentBinding
import com.brabevel.PathOverlayController
import com.brabevel.ifNull
import com.brabevel.core.R
import com.brabevel.core.augmentedreality.ARHelper
import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.helpers.PendingTasksHandler
import com.brabevel.core.map.helpers.debugTools.DebugTools
import com.brabevel.core.map.managers.PTRBlueDotManager
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.map.models.PTRMapViewAnnotationLayer
import com.brabevel.core.map.models.PTRMapViewBounds
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.map.models.PoiDisplayState
import com.brabevel.core.map.models.getTitleId
import com.brabevel.core.map.views.helper_views.PTRFragment
import com.brabevel.core.map.workers.MapDrawableWorker
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.poi.models.Poi
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Most state is created lazily. The workers appear in setupMapboxMap after the style loads and are
 * nulled in onDestroy, so each access goes through a safe call and does nothing when the worker is
 * absent.
 */
class PTRMapFragment : PTRFragment() {

    // Private properties
    internal lateinit var mapView: MapView

    /**
     * Both are weak references, so every getter that reads through them returns null before
     * setupMapboxMap runs or once the referent is gone.
     */
    internal var mapBoxMap: WeakReference<MapboxMap>? = null
    internal var mapWidget: WeakReference<PTRMapWidgetFragment>? = null

    private val permissionManager
        get() = Pointr.getPointr()?.permissionManager

    /**
     * Both must be true for isMapFullyRendered. They are reset in onDestroyView, so a recreated
     * view has to render and load its style again before the queue runs.
     */
    private val styleLoaded = AtomicBoolean(false)
    private val mapRendered = AtomicBoolean(false)
    private var debugTools: DebugTools? = null // Enabled when joystick is on
    internal val executor = BackgroundExecutor(PTRMapFragment::class.java.toString())
    /**
     * Holds operations until runPendingOperations is called from the render listener or the style
     * callback. They are cancelled in onDestroyView.
     */
    override val fragmentReadyTaskHandler: PendingTasksHandler = PendingTasksHandler()
    internal var mapDataWorker: MapLevelController? = null
    private var mapDrawableWorker: MapDrawableWorker? = null
    internal var pathWorker: PathOverlayController? = null
    internal var mapEventsWorker: MapWidgetNotifier? = null
    internal var locationWorker: WeakPositionListener? = null
    internal var trackingModeWorker: MapTrackingController? = null
    internal var arWorker: ArControllerListener? = null
    private var annotationWorker: MapAnnotationManager? = null
    internal var routeWorker: PoiNavigator? = null
    internal var levelSelectorWorker: LevelViewModelFactory? = null
    private var joystickOn = false
    private var filteredPoiIds: List<String>? = null
    /**
     * Both are keyed by marker identifier. annotations holds markers that were added successfully,
     * and annotationSourceIds holds the source each marker was drawn into, which removeAnnotation
     * needs.
     */
    internal val annotations = HashMap<String, PTRMapViewMarker>()
    private val annotationSourceIds = HashMap<String, String>()
    /**
     * Kept in a field so that the same lambda instance registered in setupMapboxMap can be removed
     * again in onDestroy.
     */
    private val selectionChangeListener: (Level) -> Unit = { level ->
        onSelectionChange(level)
    }

    // Read-write properties
    private var currentPathBacking: Path? = null
    private var mapFragmentBindingBacking: MapFragmentBinding? = null

    /**
     * Non-null only between onCreateView and onDestroyView. Reading it outside that window throws.
     */
    internal val mapFragmentBinding: MapFragmentBinding
        get() = mapFragmentBindingBacking!!


    // Read-only properties
    internal val site: Site?
        get() = fragmentReadyTaskHandler.handle { mapDataWorker?.selectedSite }

    /**
     * Like site and level, this reads the data worker's current selection through the ready
     * handler and yields null while mapDataWorker is absent.
     */
    internal val building: Building?
        get() = fragmentReadyTaskHandler.handle { mapDataWorker?.selectedBuilding }

    internal val level: Level?
        get() = fragmentReadyTaskHandler.handle { mapDataWorker?.selectedLevel }


    // Read-write properties
    var currentPathSession: PathSession?
        get() = pathWorker?.getSession()
        set(session) {
            // A path session and a bare path are kept mutually exclusive. Setting a non-null
            // session first clears currentPath, which stores null and queues drawPath(null). The
            // value check in that setter stops it from clearing the session in turn.
            if (session != null)
                currentPath = null

            pathWorker?.setSession(session)
        }

    var currentPath: Path?
        get() {
            // With no widget, the stored path is returned. Otherwise the session's path comes from
            // the widget's handler, and the stored path is used when that result is null.
            val fragment = mapWidget?.get() ?: return currentPathBacking
            return fragment.mapDidEndLoadingTaskHandler?.handle {
                pathWorker?.getSession()?.currentPath
            } ?: currentPathBacking
        }
        set(value) {
            // Stored at once so the getter can return it before the map has loaded. The drawing
            // itself waits for the widget's map-loaded handler.
            currentPathBacking = value

            mapWidget?.get()?.mapDidEndLoadingTaskHandler?.handle {
                // A non-null path replaces any active session. For example, setting path P while
                // session S is active sets currentPathSession to null, then draws P. Setting null
                // only draws null and leaves the session alone.
                if (currentPathSession != null && value != null)
                    currentPathSession = null

                pathWorker?.drawPath(value)
            }
        }

    var zoomLevel: Double?
        get() = mapBoxMap?.get()?.cameraPosition?.zoom
        set(levelValue) {
            // A null value or one equal to the current camera zoom is ignored. Any other value,
            // for example 18.0 while the camera is at 17.0, produces an animated zoom through
            // MapCameraManager.
            if (levelValue == null || levelValue == zoomLevel) {
                return
            }

            setZoomLevel(levelValue, true)
        }

    var minimumZoomLevel: Double?
        get() = mapBoxMap?.get()?.minZoomLevel
        set(value) {
            // Null is ignored rather than clearing the preference. The same applies to
            // maximumZoomLevel below.
            value?.let {
                mapBoxMap?.get()?.setMinZoomPreference(value)
            }
        }

    var maximumZoomLevel: Double?
        get() = mapBoxMap?.get()?.maxZoomLevel
        set(value) {
            value?.let {
                mapBoxMap?.get()?.setMaxZoomPreference(value)
            }
        }

    /**
     * Stored on MapCameraManager itself rather than on this fragment, so a change is seen by
     * everything that uses that manager.
     */
    var defaultLocationZoomLevel: Double
        get() = MapCameraManager.defaultZoom
        set(value) {
            MapCameraManager.defaultZoom = value
        }

    // Read-only properties
    val isMapFullyRendered: Boolean
        get() = mapRendered.get() && styleLoaded.get()

    /**
     * Returns the first POI whose display state is HIGHLIGHTED in the order the map's keys
     * iterate, or null when none is highlighted or the drawable worker does not exist yet.
     */
    val highlightedPoi: Poi?
        get() = mapDrawableWorker?.let { worker ->
            worker.highlightedPois.filter { (_, state) ->
                state == PoiDisplayState.HIGHLIGHTED
            }?.keys?.firstOrNull()
        }

    // Developer Tools
    var isJoystickEnabled: Boolean
        get() = joystickOn
        set(value) {
            // Setting the current value again does nothing, which avoids creating a second
            // DebugTools instance.
            if (value == joystickOn) {
                return
            }

            // Creation waits for the widget's map-loaded handler and needs mapDataWorker to be
            // non-null at that point. With no widget attached, no tools are created, but the flag
            // still turns on.
            if (value) {
                val fragment = mapWidget?.get()
                fragment?.mapDidEndLoadingTaskHandler?.handle {
                    debugTools = DebugTools(mapView, mapDataWorker!!)
                    debugTools?.enablePinJoystick(true)
                }
            } else {
                // Disabling takes effect immediately and drops the tools instance.
                debugTools?.enablePinJoystick(false)
                debugTools = null
            }
            joystickOn = value
        }

    // End developer Tools

    // Poi filter feature
    var filteredPoiSet: List<String>?
        get() = filteredPoiIds
        set(value) {
            // The list is stored first so that onSelectionChange can apply it again after a level
            // change. null is passed through to the opacity update as it is.
            filteredPoiIds = value
            filterPois(value)
        }

    // Provides the rotational direction of the map. 0 is north
    val rotationalDirection: Double?
        get() = mapBoxMap?.get()?.cameraPosition?.bearing

    /**
     * True only when the current location has a level and the data worker reports that level among
     * the displayed ones. With no data worker or no location, it is false.
     */
    internal val isUserOnDisplayedLevel: Boolean
        get() = locationWorker?.currentLocation?.level != null &&
                mapDataWorker?.getDisplayedLevels()?.contains(locationWorker?.currentLocation?.level) == true

    // Provides the current tracking mode.
    internal val currentTrackingMode: MapTrackingMode
        get() = mapWidget?.get()?.trackingModeEventsHandler?.currentTrackingMode ?: MapTrackingMode.NO_TRACKING

    internal val projection: Projection? get() = mapBoxMap?.get()?.projection

    // Provides the floating bearing.
    internal val bearing: Double
        get() = mapBoxMap?.get()?.cameraPosition?.bearing ?: 0.0

    //region Activity Lifecycle' overrides

    override fun onCreate(savedInstanceState: Bundle?) {
        // The telemetry preference is written with commit, so the result is known synchronously. A
        // failed write is only logged and startup continues.
        super.onCreate(savedInstanceState)

        // Disabling mapbox telemetry
        context?.applicationContext?.let { ctx ->
            val sharedPreferences = ctx.getSharedPreferences("MapboxSharedPreferences", Context.MODE_PRIVATE)
            sharedPreferences.edit()?.let { editor ->
                editor.putString("mapboxTelemetryState", "DISABLED")

                if (!editor.commit())
                    Plog.w("Unable to disable telemetry")
            }
        }
        // The Mapbox instance is initialised with the access token here, in onCreate, so that it
        // exists before onCreateView inflates the MapView.
        Mapbox.getInstance(context!!.applicationContext, getString(R.string.mapbox_access_token))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The backing binding must be assigned before initMapView, because initMapView reads it
        // through the non-null getter.
        mapFragmentBindingBacking = MapFragmentBinding.inflate(inflater, container, false)
        initMapView(savedInstanceState)
        return mapFragmentBinding.root
    }

    override fun handleOnActivityCreated(savedInstanceState: Bundle?) {
        // The map load starts here, after the view exists. Each permission request is limited to
        // the API level at which that permission exists and is made only when the permission
        // manager asks for it.
        loadMapAsync()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionManager?.shouldRequestLocationPermissionForWhileInUse == true) {
            permissionManager?.requestLocationPermissionForWhileInUse(requireActivity(), 421903)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && permissionManager?.shouldRequestBluetoothPermission == true) {
            permissionManager?.requestBluetoothPermission(requireActivity(), 421904)
        }
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    // Attaches this fragment to the camera manager once the fragment is ready
    override fun onPointrResume() {
        // Attaching waits until the map is ready and is then posted to the main thread. The camera
        // manager holds this fragment only weakly.
        fragmentReadyTaskHandler.handle {
            executor.postToMainThread {
                MapCameraManager.attachMapFragment(WeakReference(this))
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        mapView.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    override fun onPointrStop() {
        executor.postToMainThread {
            MapCameraManager.stop()
        }

        // The camera stop is posted to the main thread, but the data worker is cleared right away
        // in the calling thread.
        mapDataWorker?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The MapView is destroyed first. Queued operations are then dropped and the executor
        // thread is stopped, so nothing can run afterwards against a destroyed map.
        mapView.onDestroy()
        fragmentReadyTaskHandler.cancelOperations()
        executor.quitThread()
        // A recreated view loads a new map, so readiness starts over with it.
        styleLoaded.set(false)
        mapRendered.set(false)
        mapFragmentBindingBacking = null
    }

    override fun onDestroy() {
        super.onDestroy()

        // The camera manager and the blue dot manager are detached before the workers are dropped,
        // because both of them hold references back to this fragment.
        MapCameraManager.stop()
        PTRBlueDotManager.detach()

        debugTools?.enablePinJoystick(false)
        debugTools = null

        // The session is aborted before pathWorker is nulled, because the currentPathSession
        // getter reads through pathWorker. Reversing the order would make the getter return null
        // and skip the abort.
        currentPathSession?.abort()

        pathWorker?.clear()
        pathWorker = null

        // The same listener instance added in setupMapboxMap is removed here, and the worker is
        // unregistered from the data manager before it is released.
        mapDataWorker?.removeListener(selectionChangeListener)
        // A site still loading keeps the data worker registered with the shared data manager.
        mapDataWorker?.let { Pointr.getPointr()?.dataManager?.removeListener(it) }
        mapDataWorker = null

        trackingModeWorker = null

        // Listeners registered with the shared Pointr managers are removed explicitly, so those
        // managers stop calling back into this fragment.
        locationWorker?.let {
            Pointr.getPointr()?.positionManager?.removeListener(it)
        }
        locationWorker = null

        mapEventsWorker = null
        mapDrawableWorker = null
        annotationWorker = null

        routeWorker?.cancelPendingTasks()
        routeWorker = null

        levelSelectorWorker = null

        arWorker?.let {
            Pointr.getPointr()?.arController?.removeListener(it)
        }
        arWorker = null
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    //endregion

    /**
     * Responsible for initialising the map view and its loading listeners
     **/
    private fun initMapView(savedInstanceState: Bundle?) {
        // mapView.onCreate must be called before any other MapView lifecycle call and before any
        // listeners are added.
        mapView = mapFragmentBinding.mapView

        mapView.onCreate(savedInstanceState)

        // One handler on the main looper drives the network timeout. The timeout is posted when
        // loading starts and cancelled by the render, fail or finish-loading listeners.
        val handler = Handler(Looper.getMainLooper())
        // Reports a retrieval error when the map hasn't rendered in time and there is no connection
        val networkTimeoutRunnable = Runnable {
            // The retrieval error is reported only when both hold when the ten-second delay runs
            // out: there is no network connection and no first render has happened.
            if (!ConnectivityReceiver.instance(mapView.context).isConnected && !mapRendered.get()) {
                mapEventsWorker?.onMapError(Exception(getString(PTRError.MapRetrievalError.getTitleId())))
            }
        }

        mapView.addOnWillStartLoadingMapListener {
            // Ten thousand milliseconds after loading starts, the timeout check runs unless one of
            // the listeners below has cancelled it first.
            handler.postDelayed(networkTimeoutRunnable, 10000L)
            mapEventsWorker?.onMapWillStartLoading()
        }

        mapView.addOnDidFinishRenderingMapListener { _ ->
            handler.removeCallbacks(networkTimeoutRunnable)
            // Readiness needs both the first render and the style sources. Whichever of this
            // listener and the style callback finishes second runs the queued operations and
            // onMapReady. Later render events (new tiles after a pan) report nothing again.
            if (!mapRendered.getAndSet(true) && isMapFullyRendered) {
                fragmentReadyTaskHandler.runPendingOperations()
                mapEventsWorker?.onMapReady()
            }
        }

        mapView.addOnDidFailLoadingMapListener { _ ->
            handler.removeCallbacks(networkTimeoutRunnable)
            // A load failure is reported as a generic loading error, and the timeout is cancelled
            // so it cannot report a second error.
            mapEventsWorker?.onMapError(Exception(getString(PTRError.MapLoadingGenericError.getTitleId())))
        }

        // The detector is created once per view and reused on every camera change.
        val siteBuildingDetector = VisibleSitesNotifier(MapBoundsTracker(WeakReference(this)))
        mapView.addOnCameraDidChangeListener { animated ->
            if (isMapFullyRendered) {
                mapEventsWorker?.onCameraChanged(animated)
                siteBuildingDetector.dispatchVisibility(
                    { visibleSites: List<Site>, visibleFacilities: List<Building> ->
                        mapEventsWorker?.onVisibleSitesChanged(visibleSites, visibleFacilities)
                    },
                    { visibleSite: Site?, visibleFacilities: List<Building> ->
                        mapEventsWorker?.onVisibleSiteChanged(visibleSite, visibleFacilities)
                    }
                )
            }
        }

        mapView.addOnDidFinishLoadingMapListener {
            // Finishing the load also cancels the timeout, even when no render has happened yet.
            handler.removeCallbacks(networkTimeoutRunnable)
        }
    }

    private fun loadMapAsync() {
        // If either the style URL or the base URL is missing from the configuration, the callback
        // returns without reporting any error.
        mapView.getMapAsync { mapboxMap ->
            val styleJsonUrl = Pointr.getPointr()?.configurationManager?.globalConfiguration
                ?.sdkConfiguration?.styleJsonUrl ?: return@getMapAsync
            val mapBaseUrl = Pointr.getPointr()?.configurationManager?.globalConfiguration
                ?.sdkConfiguration?.mapBaseUrl ?: return@getMapAsync

            // An empty style URL reports InvalidUrl and leaves the map without a style, so
            // readiness is never reached.
            val result = if (styleJsonUrl.isEmpty()) {
                mapEventsWorker?.onMapError(Exception(getString(PTRError.InvalidUrl.getTitleId())))
            } else {
                mapboxMap.uiSettings.setCompassEnabled(false)
                mapboxMap.uiSettings.setAttributionEnabled(false)
                mapboxMap.uiSettings.setLogoEnabled(false)
                // The joystick uses a lower maximum zoom
                mapboxMap.setMaxZoomPreference(
                    if (joystickOn) 22.0 else defaultMaxZoomLevel
                )
                // The style callback builds the workers, checks the sources and, if the render
                // listener has already fired, completes readiness.
                mapboxMap.setStyle(Style.Builder().fromUri(styleJsonUrl)) { style ->
                    setupMapboxMap(mapboxMap)
                    val source = style.getSource("source_ptr")
                    val selectedSource = style.getSource("source_selected_ptr")
                    val annotationsSource = style.getSource("source_annotations_ptr")
                    val pathSource = style.getSource("source_path_ptr")
                    // The four sources are added only when none of them exists yet. For example, a
                    // style that already defines source_path_ptr adds nothing and reports a
                    // loading error, and styleLoaded stays false.
                    if (source == null && selectedSource == null && annotationsSource == null && pathSource == null) {
                        style.addSource(VectorSource("source_ptr", mapBaseUrl))
                        style.addSource(GeoJsonSource("source_selected_ptr"))
                        style.addSource(GeoJsonSource("source_annotations_ptr"))
                        style.addSource(GeoJsonSource("source_path_ptr"))
                        // The blue dot manager is attached only once the sources exist, and before
                        // styleLoaded becomes true.
                        PTRBlueDotManager.attachMapFragment(WeakReference(this))
                        styleLoaded.set(true)
                        if (isMapFullyRendered) {
                            fragmentReadyTaskHandler.runPendingOperations()
                            mapEventsWorker?.onMapReady()
                        }
                        return@setStyle
                    }
                    mapEventsWorker?.onMapError(Exception(getString(PTRError.MapLoadingGenericError.getTitleId())))
                    Plog.e("Style should not have sources by default")
                }
                // These gesture listeners are registered whether or not the style callback
                // succeeds.
                mapboxMap.addOnFlingListener {
                    mapEventsWorker?.onFling()
                }
                mapboxMap.addOnMoveListener(object : MapboxMap.OnMoveListener {
                    override fun onMoveBegin(detector: MoveGestureDetector) {
                        // The start of a pan is reported to the tracking worker, so tracking can
                        // react to the user moving the map.
                        trackingModeWorker?.advertiseMapScroll()
                    }

                    override fun onMove(detector: MoveGestureDetector) {
                    }

                    override fun onMoveEnd(detector: MoveGestureDetector) {
                        // When the pan ends, the visible region is passed in converted to the
                        // map-bounds model.
                        val bounds = mapboxMap.projection.getVisibleRegion(false).latLngBounds
                        mapEventsWorker?.onMapMoved(PTRMapViewBounds.ofLatLngBounds(bounds))
                    }
                })
                mapboxMap.addOnRotateListener(object : MapboxMap.OnRotateListener {
                    override fun onRotate(detector: RotateGestureDetector) {
                    }

                    override fun onRotateBegin(detector: RotateGestureDetector) {
                    }

                    override fun onRotateEnd(detector: RotateGestureDetector) {
                        // -9999.99 is reported when the direction is unavailable
                        mapEventsWorker?.onMapRotated(rotationalDirection ?: -9999.99)
                    }
                })
                mapboxMap.addOnScaleListener(object : MapboxMap.OnScaleListener {
                    override fun onScaleBegin(detector: StandardScaleGestureDetector) {
                    }

                    override fun onScale(detector: StandardScaleGestureDetector) {
                    }

                    override fun onScaleEnd(detector: StandardScaleGestureDetector) {
                        // -9999.99 is reported when the zoom level is unavailable
                        mapEventsWorker?.onMapZoomed(zoomLevel ?: -9999.99)
                    }
                })
                // This ends the branch with Unit, so result is non-null whenever a style was
                // requested.
                Unit
            }
            ifNull(result) {
                mapEventsWorker?.onMapError(Exception(getString(PTRError.InvalidUrl.getTitleId())))
            }
        }
    }

    /*
     * Instantiate those components which require a valid MapboxMap object
     */
    private fun setupMapboxMap(mapboxMap: MapboxMap) {
        // The data worker is created only when the configuration, data and site managers all
        // exist. Otherwise it stays null, and site, building, level and every setSelectedLevel
        // call do nothing.
        if (Pointr.getPointr()?.configurationManager != null &&
            Pointr.getPointr()?.dataManager != null &&
            Pointr.getPointr()?.siteManager != null
        ) {
            val widgetFragment = mapWidget?.get()
            val worker = MapLevelController(widgetFragment)
            worker.addListener(selectionChangeListener)
            mapDataWorker = worker
        } else {
            Plog.w("Can't instantiate mapDataHandler. DataManager|ConfigurationManager|SiteManager is null")
        }

        // The map reference is stored only here, inside the style callback. Zoom and bearing
        // getters read null until then.
        mapBoxMap = WeakReference(mapboxMap)

        // isDispatching is true from the start of a camera move until the camera is idle again.
        mapboxMap.addOnCameraMoveStartedListener { _ ->
            MapCameraManager.isDispatching.set(true)
        }
        mapboxMap.addOnCameraIdleListener {
            MapCameraManager.isDispatching.set(false)
            mapEventsWorker?.notifyMapIdle()
        }

        // The remaining workers are created on every style load, including the path that later
        // reports the sources error.
        mapDrawableWorker = MapDrawableWorker(mapboxMap, WeakReference(this))
        annotationWorker = MapAnnotationManager()
        routeWorker = PoiNavigator()
        levelSelectorWorker = LevelViewModelFactory()
    }

    private fun onSelectionChange(level: Level) {
        mapDrawableWorker?.updateLevel(level)
        // A level change first redraws the selected level, then applies the stored POI filter to
        // it again.
        filterPois(filteredPoiIds)
    }

    private fun filterPois(pois: List<String>?) {
        // Filtering is deferred until the map is ready and then posted to the main thread, because
        // it changes symbol opacity on the map.
        fragmentReadyTaskHandler.handle {
            executor.postToMainThread {
                mapDrawableWorker?.updateSymbolOpacity(pois)
            }
        }
    }

    // Sets the level once the fragment is ready
    fun loadAndSet(level: Level, shouldZoomToLevel: Boolean = true) {
        fragmentReadyTaskHandler.handle {
            setLevel(level, shouldZoomToLevel)
        }
    }

    internal fun loadAndSetWithPoi(highlightPoi: Poi) {
        fragmentReadyTaskHandler.handle {
            // The data worker selects the POI's level first. The click on the widget is then
            // posted to the main thread so that it runs after that selection.
            mapDataWorker?.setSelectedLevel(highlightPoi.location.level, true, true)
            executor.postToMainThread {
                mapWidget?.get()?.onPoiClicked(highlightPoi.id, false)
            }
        }
    }

    fun setLevel(level: Level?, shouldZoomLevel: Boolean = true) {
        fragmentReadyTaskHandler.handle {
            mapDataWorker?.setSelectedLevel(level, shouldZoomLevel, true)
        }
    }

    internal fun animateMapViewToPoi(poi: Poi, zoomToDefault: Boolean = false) {
        MapCameraManager.panTo(LatLng(poi.location.lat, poi.location.lon), zoomToDefault)
    }

    fun addAnnotation(ptrMapViewMarker: PTRMapViewMarker, level: Level, ptrMapViewAnnotationLayer: PTRMapViewAnnotationLayer? = null) {
        // A marker with null or empty text is rejected and logged, and no state changes.
        if (ptrMapViewMarker.text.isNullOrEmpty()) {
            Plog.e("PTRMapViewMarker should have a text of length more than zero!")
            return
        }

        // Any earlier annotation with the same identifier is removed first, so that re-adding a
        // marker replaces it instead of drawing it twice.
        removeAnnotation(ptrMapViewMarker)

        // Both maps are updated only in the success callback. A failed add leaves the marker
        // untracked, so a later removeAnnotation does nothing for it.
        annotationWorker?.addAnnotation(mapView, ptrMapViewMarker, level, ptrMapViewAnnotationLayer) { isSuccess, sourceId ->
            if (isSuccess) {
                annotations[ptrMapViewMarker.identifier] = ptrMapViewMarker
                sourceId?.let { annotationSourceIds[ptrMapViewMarker.identifier] = it }
            }
        }
    }

    fun removeAnnotation(ptrMapViewMarker: PTRMapViewMarker) {
        // Without a recorded source id, the marker was never added successfully and the call
        // returns at once.
        val sourceId = annotationSourceIds[ptrMapViewMarker.identifier] ?: return
        // Remove from the annotations immediately
        annotations.remove(ptrMapViewMarker.identifier)

        // The marker disappears from annotations immediately, but its source id is dropped only
        // when the worker's removal callback runs.
        annotationWorker?.removeAnnotation(mapView, ptrMapViewMarker, sourceId) {
            annotationSourceIds.remove(ptrMapViewMarker.identifier)
        }
    }

    fun removeAllAnnotations() {
        // Remove all annotations immediately
        annotations.clear()
        // All annotations are cleared from the map, and then the source-id map is emptied without
        // waiting for a callback.
        annotationWorker?.clearAnnotations(mapView)
        annotationSourceIds.clear()
    }

    fun loadAndSet(building: Building) {
        // set also goes through the ready handler, so the work is deferred whether it is reached
        // from here or called directly.
        fragmentReadyTaskHandler.handle {
            set(building)
        }
    }

    fun loadAndSet(site: Site) {
        fragmentReadyTaskHandler.handle {
            set(site)
        }
    }

    /**
     * If the [locationWorker] has a current location that belongs to the [site], then
     * set the level of that location. Else, set the default level of the first building of the [site].
     */
    internal fun set(site: Site) {
        fragmentReadyTaskHandler.handle {
            // A site with no buildings is logged and leaves the current selection unchanged.
            val buildings = site.buildings

            if (buildings.isEmpty()) {
                Plog.w("Building list for site $site is empty. Map won't be able display a valid selection")
                return@handle
            }

            val levelToBeUsed: Level?
            val location = locationWorker?.currentLocation

            // The current location's level wins when it is in the same site. Otherwise the first
            // building's default level is used. For example, a user located in site A who asks for
            // site B gets B's first building's default level.
            levelToBeUsed = if (location?.site?.hasSameInternalIdentifier(site) == true) {
                location.level
            } else {
                buildings.first().defaultLevel
            }

            if (levelToBeUsed != null) {
                mapDataWorker?.setSelectedLevel(levelToBeUsed, true, true)
            } else {
                Plog.w("Default level for building ${buildings[0]} is null. Map won't be able to display a valid selection")
            }
        }
    }

    /**
     * If the [locationWorker] has a current location in the [building], then set the level of
     * that location. Else, set the default level of the [building].
     */
    internal fun set(building: Building) {
        fragmentReadyTaskHandler.handle {
            val levelToBeUsed: Level?
            val location = locationWorker?.currentLocation

            // This follows the same rule as set(site), but matches the location against a single
            // building, and falls back to that building's default level.
            levelToBeUsed = if (location?.building?.hasSameInternalIdentifier(building) == true) {
                location.level
            } else {
                building.defaultLevel
            }

            if (levelToBeUsed != null) {
                mapDataWorker?.setSelectedLevel(levelToBeUsed, true, true)
            } else {
                Plog.w("Default level for building $building is null. Map won't be able to display a valid selection")
            }
        }
    }

    fun highlightPoi(poi: Poi) {
        // Highlighting waits for the widget's map-loaded handler, so nothing is queued when no
        // widget is attached. The tracking worker is told about the highlight before the POI is
        // drawn.
        mapWidget?.get()?.mapDidEndLoadingTaskHandler?.handle {
            executor.postToMainThread {
                trackingModeWorker?.advertisePoiHighlighted()
                mapDrawableWorker?.highlightPoi(poi)
            }
        }
    }

    fun unhighlightPoi(poi: Poi) {
        mapWidget?.get()?.mapDidEndLoadingTaskHandler?.handle {
            executor.postToMainThread {
                mapDrawableWorker?.unhighlightPoi(poi)
            }
        }
    }

    fun unhighlightAllPois() {
        // Unlike highlightPoi, clearing highlights waits for this fragment's own ready handler.
        fragmentReadyTaskHandler.handle {
            executor.postToMainThread {
                mapDrawableWorker?.clearHighlights()
            }
        }
    }

    fun scrollToLocation(location: GeoPoint) {
        // Camera moves go straight to MapCameraManager without the ready handler. They act on
        // whatever map fragment is attached to it.
        MapCameraManager.focusOn(location = location)
    }

    /**
     *  Responsible for setting the map location to a new location with the given zoom level
     **/
    fun scrollToLocation(location: GeoPoint, zoomLevel: Double) {
        MapCameraManager.focusOn(location = location, zoom = zoomLevel)
    }

    /**
     *  Executes a zoom to a given location on the map
     **/
    fun zoomToLocation(location: GeoPoint) {
        MapCameraManager.panTo(LatLng(location.lat, location.lon), true)
    }

    /**
     *  Responsible for setting the map to a new zoom level
     **/
    fun setZoomLevel(zoomLevel: Double, isAnimated: Boolean) {
        // This delegates directly to the camera manager. The zoomLevel setter uses it with
        // animation turned on.
        MapCameraManager.zoomTo(zoomLevel, isAnimated)
    }

    /**
     *  Responsible for setting the map's rotation to be directed at a new location on the compass
     *  i.e @param 180.0 which rotates to face south
     **/
    fun rotateToDirection(direction: Double, isAnimated: Boolean) {
        MapCameraManager.bearingTo(direction, isAnimated)
    }

    /**
     * Rotates the map back to north
     */
    fun resetNorth() {
        // This acts on the map directly, without animation settings, and does nothing when the map
        // reference is null.
        mapBoxMap?.get()?.resetNorth()
    }

    /**
     * Starts Augmented Reality View within your app
     */
    internal fun startARActivity() {
        val activity = activity!!
        val qualifiedName = activity::class.qualifiedName!!
        // When no building is selected, the identifier passed is 0.
        val internalIdentifier = building?.internalIdentifier ?: 0
        ARHelper.startARActivity(context!!, qualifiedName,
            ARHelper.ActivityLaunchModePreference.Standard, internalIdentifier)
    }

    companion object {
        /**
         * TAG is available for tagging or looking up this fragment.
         */
        const val TAG = "TAG_PointrMapFragment"

        // controls the max zoom level that can be applied to the map
        const val defaultMaxZoomLevel = 25.5

        // Request code for the camera permission request.
        const val CAMERA_PERMISSION_RC = 1002
    }

}
