package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.map.views.level_selector.LevelSelectorView

/**
 * Told about taps on the level selector.
 */
interface LevelSelectorEventListener : PTRListener {

    /** The selected level was tapped. */
    fun onLevelSelectorClicked(levelSelectorView: LevelSelectorView) {}

    /** A level was picked from the list. */
    fun onLevelSelected(levelSelectorView: LevelSelectorView, levelViewModel: LevelViewModel) {}
}
