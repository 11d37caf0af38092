/*
 * Wraps a Level for the level selector, copying its title into name and keeping two mutable flags:
 * whether the user is on this level and whether it is shown on the map. Equality and hashing both
 * cover the level, the name and both flags.
 */
package com.brabevel.core.map.viewmodels.level_selector

import com.brabevel.core.management.models.Level

class LevelViewModel(val level: Level, isUserLevel: Boolean, isSelected: Boolean) {

    val name: String
    /**
     * isUserCurrentLevel returns true if user is on this level.
     */
    var isUserCurrentLevel: Boolean
    /**
     * isShownOnMap returns true if level is shown on map.
     */
    var isShownOnMap: Boolean

    init {
        this.name = level.title
        this.isUserCurrentLevel = isUserLevel
        this.isShownOnMap = isSelected
    }

    /**
     * Two instances are equal only if they have the same runtime class, level, name and both flag
     * values, so flipping isShownOnMap alone makes otherwise matching items unequal.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val levelViewModel = o as LevelViewModel

        if (this.level != levelViewModel.level) return false
        if (this.name != levelViewModel.name) return false
        if (this.isUserCurrentLevel != levelViewModel.isUserCurrentLevel) return false
        return this.isShownOnMap == levelViewModel.isShownOnMap
    }

    /**
     * Combines the same four fields as equals, using the 31 multiplier; since both flags are vars,
     * setting either one changes the hash.
     */
    override fun hashCode(): Int {
        var result = this.level.hashCode()
        result = 31 * result + this.name.hashCode()
        result = 31 * result + this.isUserCurrentLevel.hashCode()
        result = 31 * result + this.isShownOnMap.hashCode()
        return result
    }
}
