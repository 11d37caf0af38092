/*
 * Wraps a native AR position handle and exposes its x, y and z coordinates. Each coordinate is
 * fetched through JNI on first access and then cached, while isValid asks native again on every
 * call.
 */
package com.brabevel.core.positioning.model

import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.JniAccess

@JniAccess
open class ARLocation(@JvmField val cppPtr: CppSharedPtr) {
	companion object {
		init {
			System.loadLibrary("multiplatform")
		}
	}

	open val x: Float by lazy {
		getX0(cppPtr)
	}
	open val y: Float by lazy {
		getY0(cppPtr)
	}
	open val z: Float by lazy {
		getZ0(cppPtr)
	}

	private external fun getX0(cppPtr: CppSharedPtr): Float
	private external fun getY0(cppPtr: CppSharedPtr): Float
	private external fun getZ0(cppPtr: CppSharedPtr): Float
	private external fun isValid0(cppPtr: CppSharedPtr): Boolean

	open fun isValid() = isValid0(cppPtr)

	override fun toString() = "($x, $y, $z)"

	override fun equals(other: Any?): Boolean {
		return if (other !is ARLocation) {
			false
		} else {
			x == other.x && y == other.y && z == other.z
		}
	}

	/**
	 * Only x and y feed the hash. Because equals also requires x and y to match, equal locations
	 * still get equal hashes.
	 */
	override fun hashCode(): Int {
		// Both zeros hash to 0 so that 0.0f and -0.0f, which compare equal, share a hash
		var result = if (x != 0.0f) x.toBits() else 0
		result = 31 * result + (if (y != 0.0f) y.toBits() else 0)
		return result
	}

}
