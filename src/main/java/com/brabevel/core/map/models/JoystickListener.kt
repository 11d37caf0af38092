/*
 * Callback through which the pin joystick asks the map for its displayed level, which may be null,
 * and its rotation.
 */
package com.brabevel.core.map.models

import com.brabevel.core.management.models.Level

/**
 * Answers the pin joystick's questions about what the map shows.
 */
interface JoystickListener {

    fun onJoystickRequestedDisplayedLevel(): Level?

    /**
     * The map's rotation in degrees, or null when it is not known.
     */
    fun onJoystickRequestedDisplayedRotation(): Double?
}
