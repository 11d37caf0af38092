/*
 * Base for native-backed objects holding a shared pointer; location is fetched from native once,
 * then cached.
 */
package com.brabevel.core.positioning.model

import com.brabevel.core.util.CppSharedPtr

abstract class LocationAware(@JvmField val cppSharedPtr: CppSharedPtr) {
	companion object {
		init {
			System.loadLibrary("multiplatform")
		}
	}

	val location: Location by lazy {
		getLocation0(cppSharedPtr)
	}

	private external fun getLocation0(cppSharedPtr: CppSharedPtr): Location
}
