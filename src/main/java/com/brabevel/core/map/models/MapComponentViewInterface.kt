/*
 * Contract for map overlay views that can flip their visibility and be enabled or disabled.
 */
package com.brabevel.core.map.models

/**
 * A view over the map that can be shown, hidden and turned on or off.
 */
interface MapComponentViewInterface {

    fun toggleVisibility()

    fun setComponentEnabled(isEnabled: Boolean)
}
