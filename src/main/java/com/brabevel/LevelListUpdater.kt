/*
 * Refreshes a map fragment's level selector: invoking it posts updateLevels to the main thread,
 * where the list is rebuilt and a default selection is set when none exists.
 */
package com.brabevel

import com.brabevel.core.management.models.Level
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.positioning.model.CalculatedLocation

internal class LevelListUpdater(
  private val fragment: PTRMapWidgetFragment,
  private val factory: LevelViewModelFactory,
  private val level: Level?,
  private val location: CalculatedLocation?
) : () -> Unit {
  override fun invoke() {
    runOnExecutor()
  }
  private fun updateLevels(fragment: PTRMapWidgetFragment, factory: LevelViewModelFactory, level: Level?, location: CalculatedLocation?) {
    // The building comes from the fragment's current level, not from the level passed in.
    fragment.mapWidgetBinding.levelSelectorView.updateLevelsList(factory.buildLevelViewModels(fragment.level?.building, level, location))
    // An existing selection is kept; a null level leaves an empty one empty.
    if (fragment.mapWidgetBinding.levelSelectorView.selectedLevelModel == null) {
      val model = level?.let { LevelViewModel(it, location?.level == it, true) }
      model?.let {
        fragment.mapWidgetBinding.levelSelectorView.setSelectedLevelModel(it)
      }
    }
  }
  fun runOnExecutor() {
    fragment.executor.postToMainThread {
      updateLevels(fragment, factory, level, location)
    }
  }
}
