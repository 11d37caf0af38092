/*
 * Acts as a property delegate for one listener. When the property is assigned on a
 * PTRMapWidgetFragment, it unregisters the old listener from the widget and registers the new one.
 * Map, location, search and exit-button listeners, and null, are swapped at once. Any other
 * listener is swapped through the map fragment's ready-task handler.
 */
package com.brabevel.core.map.helpers

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.ExitButtonEventsListener
import com.brabevel.core.map.models.events_listeners.LocationUpdatesEventsListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.models.events_listeners.SearchEventsListener
import com.brabevel.core.map.views.PTRMapWidgetFragment
import kotlin.reflect.KProperty

internal class PTRHandler<T : PTRListener>(handler: T?) {

    private var listener: T? = handler

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        return listener
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        // Assignments from any other owner are ignored, and the stored listener stays as it was.
        val mapWidget = (thisRef as? PTRMapWidgetFragment) ?: return

        when (value) {
            // A null value simply unregisters the current listener right away.
            null, is MapEventsListener,
            is LocationUpdatesEventsListener,
            is SearchEventsListener,
            is ExitButtonEventsListener -> {
                listener?.let { mapWidget.removeListener(it) }
                value?.let { mapWidget.addListener(it) }
                listener = value
            }
            // Other listeners are registered once the map fragment is ready
            else ->
                mapWidget.mapFragment?.fragmentReadyTaskHandler?.handle {
                    listener?.let { mapWidget.removeListener(it) }
                    value?.let { mapWidget.addListener(it) }
                    listener = value
                }
        }
    }
}
