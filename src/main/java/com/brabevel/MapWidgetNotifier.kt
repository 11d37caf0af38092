/*
 * Passes map activity from the caller on to a map widget fragment, which it holds only weakly.
 * Each method turns one map event into a dispatch object: loading state, taps, level or
 * tracking-mode changes, visible sites, camera moves, zoom, rotation, fling or idle. Each method
 * then hands that object to the widget's advertise method. The only shared state is the weak
 * reference, so the notifier needs no set-up or tear-down order. Once the fragment has been
 * collected, or it has no map fragment, events are dropped quietly rather than queued.
 */
package com.brabevel

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.models.PTRMapViewBounds
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation
import java.lang.ref.WeakReference

// Advertises map events through the map widget. Each call returns null when the widget
// (or, where needed, its map fragment) is no longer available.
internal class MapWidgetNotifier(
    mapWidget: PTRMapWidgetFragment
) {
    /**
     * Held weakly, so this notifier does not keep the fragment reachable; get() returns null once
     * the fragment has been garbage collected.
     */
    private val widgetRef: WeakReference<PTRMapWidgetFragment> = WeakReference(mapWidget)

    /**
     * Both lookups have to succeed before the dispatch is built, so a non-null Unit result means
     * advertise was actually called.
     */
    fun onMapWillStartLoading(): Unit? =
        widgetRef.get()?.let { widget ->
            widget.mapFragment?.let { map ->
                widget.advertise(MapLoadingStartDispatch(map))
            }
        }

    fun onMapReady(): Unit? =
        widgetRef.get()?.let { widget ->
            widget.mapFragment?.let { map ->
                widget.advertise(MapLoadedDispatch(map))
            }
        }

    /**
     * The failure is forwarded as given, inside the dispatch, and is not rethrown here.
     */
    fun onMapError(failure: Exception): Unit? =
        widgetRef.get()?.let { widget ->
            widget.mapFragment?.let { map ->
                widget.advertise(MapLoadFailedDispatch(map, failure))
            }
        }

    fun notifyPoiSelected(poi: Poi): Unit? =
        widgetRef.get()?.let { widget ->
            widget.mapFragment?.let { map ->
                widget.advertise(PoiTapDispatch(map, poi))
            }
        }

    // Unlike the other events, this one does not need the map fragment.
    fun notifyMarkerTapped(marker: PTRMapViewMarker): Unit? =
        widgetRef.get()?.let { widget ->
            widget.advertise(MarkerTapDispatch(marker))
        }

    /**
     * The tapped location is forwarded unchanged along with the current map fragment.
     */
    fun notifyLocationTapped(
        tappedLocation: CalculatedLocation
    ): Unit? =
        widgetRef.get()?.let { widget ->
            widget.mapFragment?.let { map ->
                widget.advertise(MapTapDispatch(map, tappedLocation))
            }
        }

    /**
     * The animated flag travels with the new level, so listeners can tell an animated level switch
     * from an immediate one.
     */
    fun notifyLevelChanged(
        newLevel: Level,
        animated: Boolean,
    ): Unit? =
        widgetRef.get()?.let { widget ->
            widget.mapFragment?.let { map ->
                widget.advertise(LevelChangeNotifier(map, newLevel, animated))
            }
        }

    /**
     * Both modes are forwarded, previous first, so listeners can react to the specific transition
     * rather than only the final mode.
     */
    fun notifyTrackingModeChanged(
        previousTrackingMode: MapTrackingMode,
        newTrackingMode: MapTrackingMode
    ): Unit? =
        widgetRef.get()?.let { widget ->
            widget.mapFragment?.let { map ->
                widget.advertise(TrackingModeChangeDispatch(map, previousTrackingMode, newTrackingMode))
            }
        }

    /**
     * A null site is still advertised, so listeners also hear when no site is focused.
     */
    fun onVisibleSiteChanged(
        site: Site?,
        buildings: List<Building>,
    ): Unit? =
        widgetRef.get()?.let { widget ->
            widget.mapFragment?.let { map ->
                widget.advertise(FocusedSiteDispatch(map, site, buildings))
            }
        }

    /**
     * The sites and buildings lists are passed through as given; an empty list is still
     * dispatched.
     */
    fun onVisibleSitesChanged(
        sites: List<Site>,
        buildings: List<Building>,
    ): Unit? =
        widgetRef.get()?.let { widget ->
            widget.mapFragment?.let { map ->
                widget.advertise(VisibleSitesDispatch(map, sites, buildings))
            }
        }

    fun onMapMoved(
        bounds: PTRMapViewBounds,
    ): Unit? =
        widgetRef.get()?.let { widget ->
            widget.mapFragment?.let { map ->
                widget.advertise(MapScrollToDispatch(map, bounds))
            }
        }

    /**
     * The zoom value is forwarded as received, with no clamping or unit conversion here.
     */
    fun onMapZoomed(value: Double): Unit? =
        widgetRef.get()?.let { widget ->
            widget.mapFragment?.let { map ->
                widget.advertise(MapZoomDispatch(map, value))
            }
        }

    /**
     * The rotation value is forwarded unchanged, just like the zoom value.
     */
    fun onMapRotated(value: Double): Unit? =
        widgetRef.get()?.let { widget ->
            widget.mapFragment?.let { map ->
                widget.advertise(MapRotateDispatch(map, value))
            }
        }

    fun onFling(): Unit? =
        widgetRef.get()?.let { widget ->
            widget.mapFragment?.let { map ->
                widget.advertise(MapFlingDispatch(map))
            }
        }

    fun notifyMapIdle(): Unit? =
        widgetRef.get()?.let { widget ->
            widget.mapFragment?.let { map ->
                widget.advertise(MapIdleDispatch(map))
            }
        }

    /**
     * Only the animated flag is sent; listeners read the new camera state from the map fragment
     * themselves.
     */
    fun onCameraChanged(
        animated: Boolean,
    ): Unit? =
        widgetRef.get()?.let { widget ->
            widget.mapFragment?.let { map ->
                widget.advertise(RegionChangeDispatch(map, animated))
            }
        }
}
