/*
 * Holds one beacon's position, floor, accuracy and distance, plus a text key built from them.
 */
package com.brabevel.core.positioning.model

import com.brabevel.core.util.JniAccess

@JniAccess
class DisplayBeacon(
	private val x: Double,
	private val y: Double,
	val floor: Int,
	val accuracy: Double,
	val distance: Double
) {
	/**
	 * Combines x, y and floor, so x 1.5, y 2.0, floor 3 gives "1.5-2.0-3".
	 */
	val key: String by lazy {
		"${x}-${y}-${floor}"
	}
}
