/*
 * Wraps one level change as a function applied to each PTRListener, forwarding the stored
 * fragment, level and animated flag to listeners that are MapEventsListeners.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

internal class LevelChangeNotifier(
    private val fragment: PTRMapFragment,
    private val level: Level,
    private val animated: Boolean,
) : (PTRListener) -> Unit {

    /**
     * The safe cast silently skips listeners of any other type.
     */
    override fun invoke(listener: PTRListener) {
        (listener as? MapEventsListener)?.mapDidChangeLevel(
            fragment,
            level,
            animated
        )
    }
}
