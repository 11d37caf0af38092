/*
 * Turns a building's levels into selector view models in reverse order, flagging the selected
 * level and the level of the user's location.
 */
package com.brabevel

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.positioning.model.CalculatedLocation

class LevelViewModelFactory {
  fun buildLevelViewModels(building: Building?, selectedLevel: Level?, location: CalculatedLocation?): List<LevelViewModel> {
    if (building == null || building.levels == null) {
      return emptyList()
    }
    // Example: levels [G, 1, 2] come out as [2, 1, G].
    return building.levels!!.reversed().map { l ->
      val selected = selectedLevel != null && l == selectedLevel
      val hasUser = location?.level == l
      LevelViewModel(l, hasUser, selected)
    }
  }
}
