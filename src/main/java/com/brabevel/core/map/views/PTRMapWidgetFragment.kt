/*
 * Hosts an indoor map fragment and an optional search fragment, and wires event handlers, workers
 * and the widget's own views according to a parcelable PTRMapWidgetConfiguration. newInstance
 * stores the configuration in the arguments. onCreate reads it back and recovers or creates the
 * map fragment. onViewCreated attaches the map fragment and runs setupComponentsAndHandlers, which
 * defers most of its wiring until the map fragment's ready handler fires. Public requests such as
 * showPoiDetails or showRouteSummary are queued on mapDidEndLoadingTaskHandler and then posted to
 * the main thread through the executor. Events go out through the advertiser to every registered
 * PTRListener, and each receiver filters by listener type. The companion flag
 * shouldFocusToLocation is shared by all instances.
 */
package com.brabevel.core.map.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager
import com.brabevel.ArControllerListener
import com.brabevel.BackgroundExecutor
import com.brabevel.MapLevelController
import com.brabevel.MapTrackingController
import com.brabevel.MapWidgetBinding
import com.brabevel.MapWidgetNotifier
import com.brabevel.PathOverlayController
import com.brabevel.WeakPositionListener
import com.brabevel.advertise
import com.brabevel.core.R
import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.handlers.ArEventsHandler
import com.brabevel.core.map.handlers.ExitButtonEventsHandler
import com.brabevel.core.map.handlers.LevelSelectorEventsHandler
import com.brabevel.core.map.handlers.LocationUpdatesEventsHandler
import com.brabevel.core.map.handlers.MapEventsHandler
import com.brabevel.core.map.handlers.PathFindingEventsHandler
import com.brabevel.core.map.handlers.PathUpdatesEventHandler
import com.brabevel.core.map.handlers.PoiDetailsEventsHandler
import com.brabevel.core.map.handlers.RouteSummaryEventsHandler
import com.brabevel.core.map.handlers.SearchEventsHandler
import com.brabevel.core.map.handlers.TrackingModeEventsHandler
import com.brabevel.core.map.helpers.PTRHandler
import com.brabevel.core.map.helpers.PendingTasksHandler
import com.brabevel.core.map.helpers.extensions.setMargins
import com.brabevel.core.map.helpers.extensions.setViewVisible
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.map.models.PoiDetailViewAction
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.map.models.events_listeners.ArEventsListener
import com.brabevel.core.map.models.events_listeners.ExitButtonEventsListener
import com.brabevel.core.map.models.events_listeners.PoiDetailEventsListener
import com.brabevel.core.map.models.events_listeners.TrackingModeEventsListener
import com.brabevel.core.map.viewmodels.PTRMapWidgetConfiguration
import com.brabevel.core.map.views.helper_views.PTRFragment
import com.brabevel.core.map.views.search.SearchFragment
import com.brabevel.core.map.views.tracking_mode.PTRMapTrackingModeButton
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.util.PTRAdvertiserImpl
import com.brabevel.orDefault
import java.lang.ref.WeakReference

/**
 * The binding lives only from onCreateView to onDestroyView, and the fragment references, handlers
 * and configuration are cleared in onDestroy, so the public forwarding methods quietly do nothing
 * once mapFragment is null.
 */
class PTRMapWidgetFragment : PTRFragment() {

    companion object {
        /**
         * Both show overloads look up this tag in the given FragmentManager, so an existing widget
         * is returned instead of a second one being added.
         */
        internal const val NEW_MAP_WIDGET_FRAGMENT_TAG = "NewMapWidgetFragment_tag"
        /**
         * newInstance writes the configuration under this key, and onCreate reads it back.
         */
        private const val CONFIG_BUNDLE_KEY = "CONFIG_BUNDLE_KEY"

        /**
         * Shared by every instance because it lives in the companion. This file only writes it:
         * the show overload with a poi, showPoiDetails, showPathFinding and showRouteSummary set
         * it to false, and onDestroy resets it to true.
         */
        internal var shouldFocusToLocation = true

        /**
         * Creates a widget fragment holding the given configuration and a new map fragment.
         */
        @JvmStatic
        fun newInstance(
            configuration: PTRMapWidgetConfiguration = PTRMapWidgetConfiguration()
        ): PTRMapWidgetFragment {
            val mapWidget = PTRMapWidgetFragment()
            val configBundle = Bundle()
            configBundle.putParcelable(CONFIG_BUNDLE_KEY, configuration)
            mapWidget.arguments = configBundle
            // An instance recreated by the system through the no-argument constructor takes its
            // map fragment in onCreate instead.
            mapWidget.mapFragment = PTRMapFragment()
            // A weak reference, so the map fragment holds no strong reference back to its widget.
            mapWidget.mapFragment?.mapWidget = WeakReference(mapWidget)
            return mapWidget
        }
    }

    /**
     * Set by newInstance or onCreate and nulled in onDestroy; every call that delegates to it uses
     * a safe call, so after onDestroy those calls have no effect.
     */
    var mapFragment: PTRMapFragment? = null
    var searchFragment: SearchFragment? = null

    /**
     * Each handler in this group is created in setupComponentsAndHandlers only when it is still
     * null, so re-running setup after view recreation keeps the existing instances; onDestroy
     * nulls all of them.
     */
    internal var searchEventsHandler: SearchEventsHandler? by PTRHandler(null)
    internal var poiDetailEventsHandler: PoiDetailsEventsHandler? by PTRHandler(null)
    internal var routeSummaryEventsHandler: RouteSummaryEventsHandler? by PTRHandler(null)
    var levelSelectorEventsHandler: LevelSelectorEventsHandler? by PTRHandler(null)
    var pathFindingEventsHandler: PathFindingEventsHandler? by PTRHandler(null)
    var pathUpdatesEventsHandler: PathUpdatesEventHandler? by PTRHandler(null)
    var mapEventsHandler: MapEventsHandler? by PTRHandler(null)
    var exitButtonEventsHandler: ExitButtonEventsHandler? by PTRHandler(null)
    var locationUpdatesEventsHandler: LocationUpdatesEventsHandler? by PTRHandler(null)
    internal var trackingModeEventsHandler: TrackingModeEventsHandler? by PTRHandler(null)
    var arEventsHandler: ArEventsHandler? by PTRHandler(null)

    /**
     * Assigned inside the deferred setup block, and only when the tracking button is enabled; a
     * TrackingModeEventsListener added before that goes to the advertiser but not to the button.
     */
    var mapTrackingModeButton: PTRMapTrackingModeButton? = null

    /**
     * These getters delegate to the map fragment and return null while it is absent.
     */
    val site: Site?
        get() = mapFragment?.site

    val building: Building?
        get() = mapFragment?.building

    val level: Level?
        get() = mapFragment?.level

    internal val mapDataWorker: MapLevelController?
        get() = mapFragment?.mapDataWorker

    /**
     * Used to post UI work to the main thread from queued tasks; its thread is quit in
     * onDestroyView.
     */
    internal val executor = BackgroundExecutor(PTRMapWidgetFragment::class.java.toString())

    /**
     * Receives the tasks of showPoiDetails, showPathFinding and showRouteSummary;
     * startMapDidEndLoadingPendingOperations runs them, and onDestroyView cancels them.
     */
    internal val mapDidEndLoadingTaskHandler = PendingTasksHandler()

    /**
     * Search, path finding, route summary and level selector views get only a weak reference to
     * this advertiser, so the widget stays its owner.
     */
    internal var advertiser = PTRAdvertiserImpl<PTRListener>()

    /**
     * Read once in onCreate, falling back to the default configuration, and set to null again in
     * onDestroy.
     */
    internal var widgetConfig: PTRMapWidgetConfiguration? = null
        private set

    private var _mapWidgetBinding: MapWidgetBinding? = null
    /**
     * Throws NullPointerException if read before onCreateView or after onDestroyView, including
     * from a posted lambda that runs after the view is gone.
     */
    internal val mapWidgetBinding get() = _mapWidgetBinding!!

    /**
     * Runs in two phases: map events, location, search, exit and close wiring happen at once, and
     * the rest waits for the map fragment's ready handler. Later visibility checks override
     * earlier ones. For example, an AR button shown on a supported device is hidden again when
     * path finding, location or the poi detail view is disabled.
     */
    private fun setupComponentsAndHandlers() {

        val widgetConfig = widgetConfig ?: return
        mapEventsHandler = mapEventsHandler ?: MapEventsHandler(this)
        // The notifier is replaced on every run, unlike the handlers, which are reused.
        mapFragment?.mapEventsWorker = MapWidgetNotifier(this)
        if (widgetConfig.locationEnabled) {
            locationUpdatesEventsHandler = locationUpdatesEventsHandler ?: LocationUpdatesEventsHandler(
                this
            )
            mapFragment?.locationWorker = WeakPositionListener(this)
            // The listener is registered only when a Pointr instance with a position manager
            // exists; otherwise the map fragment holds a location worker that gets no updates from
            // here.
            Pointr.pointr?.positionManager?.let { positionManager ->
                mapFragment?.locationWorker?.let {
                    positionManager.addListener(it)
                }
            }
        } else {
            // Without location the tracking button is hidden at once; the deferred block hides it
            // again.
            mapWidgetBinding.trackingModeButton.visibility = View.GONE
        }

        if (widgetConfig.isSearchEnabled) {
            // The child manager keeps its search fragment when this view is recreated or the
            // widget restored; that one is reused rather than a second added beside it.
            val searchFragment = childFragmentManager.findFragmentById(R.id.searchFragmentHolder) as? SearchFragment ?: SearchFragment()
            this.searchFragment = searchFragment
            searchFragment.advertiser = WeakReference(advertiser)
            // commitAllowingStateLoss avoids an exception when state has already been saved, but
            // the add can then be lost on restore.
            if (!searchFragment.isAdded) childFragmentManager.beginTransaction()
                .add(R.id.searchFragmentHolder, searchFragment)
                .commitAllowingStateLoss()

            // The search fragment gets the data worker only after its own ready handler fires; if
            // the map fragment has no data worker at this point, the search fragment gets none
            // from here.
            mapFragment?.mapDataWorker?.let { mapDataWorker ->
                this.searchFragment?.let { fragment ->
                    fragment.fragmentReadyTaskHandler.handle {
                        this.searchFragment?.setMapDataHandler(mapDataWorker)
                    }
                }
            }

            searchEventsHandler = searchEventsHandler ?: SearchEventsHandler(this)
        } else {
            // With no search panel, the right-side button container gets right and bottom margins
            // of 16 and zero on the other sides.
            mapWidgetBinding.rightSideButtonsContainer.setMargins(0, 0, 16, 16)
        }

        if (widgetConfig.isExitButtonShown) {
            exitButtonEventsHandler = exitButtonEventsHandler ?: ExitButtonEventsHandler()
            mapWidgetBinding.exitButton.run {
                setViewVisible(true)
                setOnClickListener { onExitButtonClicked(it) }
            }
        } else {
            mapWidgetBinding.exitButton.setViewVisible(false)
        }
        // The close button is wired whatever the configuration says.
        mapWidgetBinding.closeButton.setOnClickListener {
            onCloseClicked(it)
        }


        // If the map fragment is null, none of the deferred wiring below runs.
        mapFragment?.fragmentReadyTaskHandler?.handle {
            if (widgetConfig.mapTrackingModeButtonEnabled) {
                mapTrackingModeButton = mapWidgetBinding.trackingModeButton
                mapTrackingModeButton?.setComponentEnabled(true)
                mapTrackingModeButton?.let {
                    if (!widgetConfig.isSearchEnabled) {
                        // With no search panel, the tracking button gets left and bottom margins
                        // of 16.
                        it.setMargins(16, 0, 0, 16)
                    }
                }
            } else {
                mapWidgetBinding.trackingModeButton.visibility = View.GONE
            }

            if (widgetConfig.mapTrackingModeHandlerEnabled) {
                trackingModeEventsHandler = trackingModeEventsHandler ?: TrackingModeEventsHandler(this)
                // The tracking controller is installed only when the tracking handler is enabled,
                // independent of whether the button is shown.
                mapFragment?.trackingModeWorker = MapTrackingController(this)
            }

            if (widgetConfig.poiDetailViewEnabled) {
                mapWidgetBinding.poiDetailsView.visibility = View.VISIBLE
                poiDetailEventsHandler = poiDetailEventsHandler ?: PoiDetailsEventsHandler(this)
            }

            // The route summary handler is created even when the route summary view stays hidden.
            routeSummaryEventsHandler = routeSummaryEventsHandler ?: RouteSummaryEventsHandler(this)

            if (widgetConfig.pathFindingEnabled) {
                mapFragment?.pathWorker = PathOverlayController(this)
                // The path overlay is created and enabled before the handlers that react to path
                // events.
                mapFragment?.pathWorker?.setEnabled(true)

                pathFindingEventsHandler = pathFindingEventsHandler ?: PathFindingEventsHandler(this)
                pathUpdatesEventsHandler = pathUpdatesEventsHandler ?: PathUpdatesEventHandler(this)

                mapWidgetBinding.pathFindingView.visibility = View.VISIBLE

                mapWidgetBinding.pathFindingView.advertiser = WeakReference(advertiser)
            }

            // The route summary view learns the path finding status even when it is not made
            // visible.
            mapWidgetBinding.routeSummaryView.updatePathFindingStatus(widgetConfig.pathFindingEnabled)

            if (widgetConfig.isRouteSummaryEnabled) {
                mapWidgetBinding.routeSummaryView.visibility = View.VISIBLE
                mapWidgetBinding.routeSummaryView.advertiser = WeakReference(
                                advertiser
                        )
            }

            // Comparing with true treats a missing Pointr instance or AR controller as
            // unsupported. The button starts disabled, and this method never enables it.
            if (widgetConfig.augmentingRealityEnabled && Pointr.pointr?.arController?.isARSupported() == true) {
                mapFragment?.arWorker = ArControllerListener(this)
                mapFragment?.arWorker?.let { listener ->
                    Pointr.pointr?.arController?.addListener(listener)
                }
                mapWidgetBinding.arButton.isEnabled = false
                arEventsHandler = arEventsHandler ?: ArEventsHandler()
                mapWidgetBinding.arButton.setOnClickListener { onArButtonClicked(it) }
            } else {
                mapWidgetBinding.arButton.visibility = View.GONE
            }

            // Example: AR is enabled and supported but poiDetailViewEnabled is false, so the
            // listener and click handler stay registered while the button is hidden.
            if (
                !widgetConfig.pathFindingEnabled ||
                !widgetConfig.locationEnabled ||
                !widgetConfig.poiDetailViewEnabled
            ) {
                mapWidgetBinding.arButton.visibility = View.GONE
            }

            if (!widgetConfig.locationEnabled) {
                mapWidgetBinding.trackingModeButton.visibility = View.GONE
            }

            if (widgetConfig.isBuildingLevelSelectorEnabled) {
                mapWidgetBinding.levelSelectorView.advertiser = WeakReference(advertiser)
                levelSelectorEventsHandler = levelSelectorEventsHandler ?: LevelSelectorEventsHandler(this)
            } else {
                // When the selector is disabled it is hidden and gets no advertiser.
                mapWidgetBinding.levelSelectorView.showLevelSelectorView(false)
            }
        }
    }

    /**
     * Passes the map fragment, the AR button and whether the AR worker reports ready; readiness is
     * false when there is no AR worker. Without a map fragment nothing is sent.
     */
    private fun onArButtonClicked(view: View) {
        val mapFragment = this.mapFragment ?: return

        advertise {
            if (it is ArEventsListener) {
                it.onArButtonClicked(
                        mapFragment,
                        mapWidgetBinding.arButton,
                        mapFragment.arWorker?.isArReady ?: false
                )
            }
        }
    }

    /**
     * Delivered only to registered listeners that implement ExitButtonEventsListener, with this
     * widget and the exit button.
     */
    private fun onExitButtonClicked(view: View) {
        advertise {
            if (it is ExitButtonEventsListener) {
                it.onExitClicked(
                        this@PTRMapWidgetFragment,
                        mapWidgetBinding.exitButton
                )
            }
        }
    }

    /**
     * Clears the loading state and finishes the hosting activity, if any; no listener is told.
     */
    private fun onCloseClicked(view: View) {
        setLoading(false)
        activity?.finish()
    }

    /**
     * The highlighted poi's detail view is dismissed only when both a highlighted poi and a poi
     * detail handler exist. The path finding handler is told in any case, so showing a new poi or
     * route starts from a neutral view.
     */
    private fun resetToDefaultViewingState() {
        mapFragment?.highlightedPoi?.let { poi ->
            poiDetailEventsHandler?.let { poiDetailEventsHandler ->
                poiDetailEventsHandler.onPoiDetailViewAction(
                        mapWidgetBinding.poiDetailsView,
                        PoiDetailViewAction.Dismiss,
                        poi
                )
            }
        }

        pathFindingEventsHandler?.handleDidTapCloseWhenArrived()
    }

    /**
     * Search is hidden and listeners are asked to show the model only when a poi detail handler
     * exists, but the poi is highlighted in every case.
     */
    private fun showPoiDetailsViewNow(
        poiDetailsModel: PoiDetailsModel,
        isFromNavigation: Boolean,
        isFromMapClick: Boolean
    ) {
        if (poiDetailEventsHandler != null) {
            searchFragment?.hide()
            advertise {
                if (it is PoiDetailEventsListener) {
                    it.setModelAndShow(
                            mapWidgetBinding.poiDetailsView,
                            poiDetailsModel,
                            isFromNavigation,
                            isFromMapClick
                    )
                }
            }
        }

        mapFragment?.highlightPoi(poiDetailsModel.poi)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs only when restoring from saved state. The Elvis defaults make a missing Pointr or
        // permission manager count as granted. Example: Bluetooth granted but always-location
        // denied makes the second term true, so the widget removes itself. Setup below still runs
        // after the removal is committed.
        if (savedInstanceState != null &&
                (Pointr.pointr?.permissionManager?.hasBluetoothPermission?.not()
                        ?: false
                        || Pointr.pointr?.permissionManager?.hasLocationPermissionAlways?.not()
                        ?: false)
        ) {
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        }

        // A missing argument bundle or key falls back to the default configuration.
        widgetConfig = arguments?.getParcelable(CONFIG_BUNDLE_KEY)
                ?: PTRMapWidgetConfiguration.defaultConfiguration()

        // Recreated by the system: the map fragment is the one the child manager restored.
        if (mapFragment == null) {
            mapFragment = childFragmentManager.findFragmentById(R.id.mapFragmentHolder) as? PTRMapFragment ?: PTRMapFragment()
            mapFragment?.mapWidget = WeakReference(this)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root is not attached here because the fragment framework attaches what onCreateView
        // returns.
        _mapWidgetBinding = MapWidgetBinding.inflate(inflater, container, false)
        return mapWidgetBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Replace puts this instance's map fragment into the holder. The commit is asynchronous,
        // so the map fragment need not be attached when setup runs just after; this is why setup
        // defers its wiring to the ready handler.
        mapFragment?.let { mapFragment ->
            childFragmentManager.beginTransaction()
                    .replace(R.id.mapFragmentHolder, mapFragment)
                    .commit()
        }

        activity?.window?.let { window ->
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }

        setupComponentsAndHandlers()
        // The path finding view starts dismissed without animation.
        mapWidgetBinding.pathFindingView.dismissInstant()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        // Pending map-load tasks are cancelled and the executor thread is quit before the binding
        // is dropped.
        super.onDestroyView()
        mapDidEndLoadingTaskHandler.cancelOperations()
        executor.quitThread()
        _mapWidgetBinding = null
    }

    override fun onDestroy() {
        // Handlers, child fragment references and the configuration are released, and the shared
        // focus flag is reset so the next widget focuses the location by default.
        super.onDestroy()

        trackingModeEventsHandler = null
        routeSummaryEventsHandler = null
        poiDetailEventsHandler = null
        pathFindingEventsHandler = null
        pathUpdatesEventsHandler = null
        exitButtonEventsHandler = null
        levelSelectorEventsHandler = null
        searchEventsHandler = null
        locationUpdatesEventsHandler = null
        mapEventsHandler = null
        arEventsHandler = null

        mapFragment = null
        searchFragment = null

        widgetConfig = null
        shouldFocusToLocation = true
    }

    /**
     * Runs the tasks queued on mapDidEndLoadingTaskHandler.
     */
    internal fun startMapDidEndLoadingPendingOperations() {
        mapDidEndLoadingTaskHandler.runPendingOperations()
    }

    /**
     * Loads and highlights the specified Level.
     */
    fun loadAndSet(level: Level, shouldZoomToLevel: Boolean = true) {
        // This and the other loadAndSet overloads forward to the map fragment and do nothing
        // without one.
        mapFragment?.loadAndSet(level, shouldZoomToLevel)
    }

    /**
     * Loads and highlights the Levels in the specified Building.
     */
    fun loadAndSet(building: Building) {
        mapFragment?.loadAndSet(building)
    }

    /**
     * Load and highlights the Buildings of the specified Site.
     */
    fun loadAndSet(site: Site) {
        mapFragment?.loadAndSet(site)
    }

    /**
     * Adds a [PTRListener] to be notified about specific events on the map.
     * A [TrackingModeEventsListener] is also added to the tracking mode button, if there is one.
     * @param listener The listener to be added.
     *
     * @see [removeListener]
     */
    fun addListener(listener: PTRListener) {
        // A tracking mode listener reaches the button only if the button already exists; every
        // listener is also added to the advertiser.
        mapTrackingModeButton?.let {
            if (listener is TrackingModeEventsListener) {
                it.addListener(listener)
            }
        }

        advertiser.addListener(listener)
    }

    /**
     * Removes a [PTRListener] to be notified about events or interactions caused by user on the map.
     * @param listener The listener to be removed.
     *
     * @see [addListener]
     */
    fun removeListener(listener: PTRListener) {
        // Removal mirrors addListener, from the button when present and always from the
        // advertiser.
        mapTrackingModeButton?.let {
            if (listener is TrackingModeEventsListener) {
                it.removeListener(listener)
            }
        }

        advertiser.removeListener(listener)
    }


    /**
     * Every event this widget sends passes through here; the block runs once for each registered
     * listener and filters by listener type itself.
     */
    internal fun advertise(block: (PTRListener) -> Unit) {
        advertiser.advertise { block(it) }
    }

    /**
     * Shows the provided MapViewWidgetFragment on the active activity.
     *
     * @param fragmentManager FragmentManager used to show the fragment
     * @param container The container which the MapViewWidgetFragment should be shown
     */
    fun show(
        fragmentManager: FragmentManager,
        @IdRes container: Int
    ): PTRMapWidgetFragment {
        // Without a Pointr instance, the method logs a warning and returns this without adding
        // anything. An OFF state only logs a warning and then continues.
        if (Pointr.pointr == null) {
            Plog.w("Pointr is null. Did you call Pointr.with() before?")
            return this
        }
        if (Pointr.pointr?.state == Pointr.State.OFF) {
            Plog.w("Pointr state is ${Pointr.State.OFF}. Did you start pointr before?")
        }

        // An existing widget under the tag is returned as is and this instance is not added.
        // Otherwise this instance replaces the container's content and is returned. The cast
        // throws if the tag holds another fragment type.
        return (fragmentManager.findFragmentByTag(NEW_MAP_WIDGET_FRAGMENT_TAG) as PTRMapWidgetFragment?)
            .orDefault {
                this.also {
                    fragmentManager.beginTransaction()
                            .replace(container, it, NEW_MAP_WIDGET_FRAGMENT_TAG)
                            .commit()
                }
            }
    }

    /**
     * Shows the provided MapViewWidgetFragment on the active activity.
     *
     * @param fragmentManager FragmentManager used to show the fragment
     * @param container The container which the MapViewWidgetFragment should be shown
     * @param highlightPoi The poi which should be highlighted after the loading
     */
    fun show(
        fragmentManager: FragmentManager,
        @IdRes container: Int,
        highlightPoi: Poi
    ): PTRMapWidgetFragment {
        if (Pointr.pointr == null) {
            Plog.w("Pointr is null. Did you call Pointr.with() before?")
            return this
        }
        if (Pointr.pointr?.state == Pointr.State.OFF) {
            Plog.w("Pointr state is ${Pointr.State.OFF}. Did you start pointr before?")
        }

        // The flag is set even when an already shown widget is returned.
        shouldFocusToLocation = false

        return (fragmentManager.findFragmentByTag(PTRMapWidgetFragment.NEW_MAP_WIDGET_FRAGMENT_TAG) as PTRMapWidgetFragment?)
            .orDefault {
                this.also {
                    fragmentManager.beginTransaction()
                            .replace(container, it, PTRMapWidgetFragment.NEW_MAP_WIDGET_FRAGMENT_TAG)
                            .commit()
                }
            }
            .also { widget ->
                highlightPoi.location.level?.let {
                    widget.postToMainThreadLoad(highlightPoi)
                }.orDefault {
                    Plog.w("Poi level can't be resolved for the building id = ${highlightPoi.location.building?.internalIdentifier}")
                }
            }
    }

    private fun postToMainThreadLoad(poi: Poi) {
        // Runs the map fragment's poi load on the main thread through the executor.
        executor.postToMainThread {
            mapFragment?.loadAndSetWithPoi(poi)
        }
    }

    /**
     * Shows the poi details view on the map for the provided poi.
     *
     * @param poi
     */
    fun showPoiDetails(poi: Poi) {
        // Queued until the map-load tasks run, then on the main thread the view is reset and a
        // click on the poi is simulated with zoom on; onPoiClicked ignores it while a path session
        // is active.
        shouldFocusToLocation = false

        mapDidEndLoadingTaskHandler.handle {
            executor.postToMainThread {
                resetToDefaultViewingState()
                onPoiClicked(poi.id)
            }
        }
    }

    /**
     * Shows the path on the map for the provided pathSession.
     *
     * @param pathSession
     */
    fun showPathFinding(pathSession: PathSession) {
        // Queued until the map-load tasks run. On the main thread it shows search if enabled but
        // hidden, hides a visible path finding view, fades in an enabled but hidden level
        // selector, clears the map container's margins and finally sets the session.
        shouldFocusToLocation = false
        mapDidEndLoadingTaskHandler.handle {
            executor.postToMainThread {
                val binding = mapWidgetBinding
                widgetConfig?.let {
                    if (it.isSearchEnabled && searchFragment?.isVisible == false) {
                        searchFragment?.show()
                    }
                }

                val pathFindingView = binding.pathFindingView
                if (pathFindingView.visibility == View.VISIBLE) {
                    pathFindingView.hide()
                }

                widgetConfig?.let { config ->
                    val levelSelectorView = binding.levelSelectorView
                    if (config.isBuildingLevelSelectorEnabled && levelSelectorView.visibility != View.VISIBLE) {
                        levelSelectorView.fadeIn()
                    }
                }

                (mapFragment?.mapView?.parent as? ViewGroup)?.let { parent ->
                    val params = parent.layoutParams as? ViewGroup.MarginLayoutParams
                    // Example: bottomMargin 200 triggers a reset of all four margins to zero; with
                    // all margins already zero nothing is set. Layout params that are not margin
                    // params also lead to the call.
                    if (params == null || params.bottomMargin != 0 || params.topMargin != 0 || params.leftMargin != 0 || params.rightMargin != 0) {
                        parent.setMargins(left = 0, top = 0, bottom = 0, right = 0)
                    }
                }
                // The session is assigned only after the UI adjustments above.
                mapFragment?.currentPathSession = pathSession
            }
        }
    }

    /**
     * Shows the route summary view on the map for the provided poi.
     *
     * @param destination
     */
    fun showRouteSummary(destination: Poi) {
        // Queued until the map-load tasks run, then on the main thread it hides search, resets the
        // view, triggers the Navigate action for the destination, highlights it and focuses the
        // map on it.
        shouldFocusToLocation = false

        mapDidEndLoadingTaskHandler.handle {
            // Runs on the main thread so the poi details view action can be triggered
            // and the poi highlighted

            executor.postToMainThread {
                searchFragment?.hide()
                resetToDefaultViewingState()

                poiDetailEventsHandler?.onPoiDetailViewAction(
                        mapWidgetBinding.poiDetailsView,
                        PoiDetailViewAction.Navigate,
                        destination
                )

                mapFragment?.highlightPoi(destination)

                // The focus step is skipped when no poi details are found for the destination id.
                mapFragment?.mapDataWorker?.getPoiDetails(destination.id)?.let { poiDetailsModel ->
                    focusMapOnPoi(poiDetailsModel)
                }
            }
        }
    }

    /**
     * Adds a [PTRMapViewMarker] to the map on the selected level.
     *
     * @param ptrMapViewMarker Annotation data to be added to the map.
     * @param level The level on wich to add the annotation.
     *
     * @see [removeAnnotation]
     * @see [removeAllAnnotations]
     */
    fun addAnnotation(ptrMapViewMarker: PTRMapViewMarker, level: Level) {
        // Forwarded to the map fragment; nothing happens without one, as for the two removal
        // methods below.
        mapFragment?.addAnnotation(ptrMapViewMarker, level)
    }

    /**
     * Removes a [PTRMapViewMarker] from the map.
     * @param ptrMapViewMarker Annotation to remove.
     */
    fun removeAnnotation(ptrMapViewMarker: PTRMapViewMarker) {
        mapFragment?.removeAnnotation(ptrMapViewMarker)
    }

    /**
     * Removes all annotations from the map.
     */
    fun removeAllAnnotations() {
        mapFragment?.removeAllAnnotations()
    }

    /**
     * The loading state is turned on for poi detail listeners, and the poi details view gets a
     * weak reference to the data worker before navigation starts. Only an explicit false turns
     * loading off again; a null result, with no map fragment or route worker, leaves it on.
     */
    internal fun calculateRouteSummaryForPoi(poi: Poi, showRouteSummary: Boolean) {
        advertise {
            if (it is PoiDetailEventsListener) {
                it.setLoading(mapWidgetBinding.poiDetailsView, true)
            }
        }
        mapFragment?.mapDataWorker?.let {
            mapWidgetBinding.poiDetailsView.mapDataWorker = WeakReference(it)
        }
        val success = mapFragment?.routeWorker?.navigateToPoi(this, poi, showRouteSummary)

        if (success == false) {
            advertise {
                if (it is PoiDetailEventsListener) {
                    it.setLoading(mapWidgetBinding.poiDetailsView, false)
                }
            }
        }
    }

    /**
     * Animate map to given [poiDetailsModel]. Eventually this will animate to
     * a floor & set this level as selected level, when the poi is not on the
     * current level.
     * This can be useful when transition between building-levels.
     * In case you don't want to transition level just call [PTRMapFragment.animateMapViewToPoi].
     */
    internal fun focusMapOnPoi(poiDetailsModel: PoiDetailsModel, zoomToDefault: Boolean = false) {
        // A poi on another level than the selected one first switches level without zoom, notifies
        // the level change and animates to the poi. A null poi level skips this step.
        poiDetailsModel.poi.location.level?.let {
            // If the poi is not on the current level
            if (it != mapWidgetBinding.levelSelectorView.selectedLevelModel?.level) {
                mapFragment?.setLevel(it, shouldZoomLevel = false)
                mapFragment?.mapEventsWorker?.notifyLevelChanged(it, animated = false)
                // Focus map to poi after focusing to current level
                mapFragment?.animateMapViewToPoi(
                        poiDetailsModel.poi,
                        zoomToDefault = zoomToDefault
                )
            }
        }

        // If loading is already shown, not focus
        if (mapWidgetBinding.loader.visibility != View.VISIBLE) {
            mapFragment?.animateMapViewToPoi(
                    poiDetailsModel.poi,
                    zoomToDefault = zoomToDefault
            )
        }
    }

    /**
     * Always posts to the main thread, so callers on any thread can use it.
     */
    internal fun showPoiDetailsView(
        poiDetailsModel: PoiDetailsModel,
        isFromNavigation: Boolean,
        isFromMapClick: Boolean = false
    ) {
        executor.postToMainThread {
            showPoiDetailsViewNow(poiDetailsModel, isFromNavigation, isFromMapClick)
        }
    }

    /**
     * Nothing happens while a path session is active. Focusing is posted only when the click did
     * not come from navigation, but the details view is shown in both cases and flagged as coming
     * from a map click. Unknown ids are only logged.
     */
    internal fun onPoiClicked(
        poiId: String,
        shouldZoom: Boolean = true,
        isFromNavigation: Boolean = false
    ) {
        if (mapFragment?.currentPathSession != null) {
            return
        }

        mapFragment?.mapDataWorker?.getPoiDetails(poiId)?.let { poiDetailsModel ->
            if (!isFromNavigation) {
                executor.postToMainThread {
                    focusMapOnPoi(poiDetailsModel, zoomToDefault = shouldZoom)
                }
            }
            showPoiDetailsView(poiDetailsModel, isFromNavigation, true)
        }.orDefault {
            Plog.e("Could not find poi details for poi id $poiId")
        }
    }

    /**
     * Listener and route summary bottom buttons are disabled while loading and enabled otherwise,
     * even when the loading view is disabled. In that case a true value returns before the loader
     * is touched, while a false value still hides it.
     */
    internal fun setLoading(isLoading: Boolean) {
        val binding = mapWidgetBinding
        advertise {
            if (it is PoiDetailEventsListener) {
                it.setBottomButtonEnabled(mapWidgetBinding.poiDetailsView, !isLoading)
            }
        }
        binding.routeSummaryView.setBottomButtonEnabled(!isLoading)

        if (widgetConfig?.isLoadingViewEnabled == false && isLoading) {
            return
        }

        binding.loader.setViewVisible(isLoading)
        // Cancelling the running fade keeps two alpha targets from competing; the loader fades
        // over 300 ms, and its visibility is applied again when the fade ends.
        binding.loader.animate().cancel()
        binding.loader.animate()
                .alpha(if (isLoading) 1f else 0f)
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        binding.loader.setViewVisible(isLoading)
                    }
                })
                .start()

        // When loading ends, the map refocuses on an open poi details view, or failing that on an
        // open route summary's poi.
        if (isLoading.not()) {
            if (binding.poiDetailsView.isExpandedOrPeeking()) {
                binding.poiDetailsView.poiDetailsModel?.let { poi ->
                    focusMapOnPoi(poi)
                }
            } else if (binding.routeSummaryView.isExpandedOrPeeking()) {
                binding.routeSummaryView.routeSummaryModel.poi?.let {
                    mapFragment?.animateMapViewToPoi(it)
                }
            }
        }
    }

}
