/*
 * Converts integer tracking-reason codes from native code into enum values through
 * getStateFromOrdinal. Each constant keeps its code in state.
 */
package com.brabevel.core.augmentedreality.model

import com.brabevel.core.util.JniAccess
import kotlin.jvm.JvmStatic

enum class ARTrackingStateReason(val state: Int) {
    None(0),
    Initializing(1),
    ExcessiveMotion(2),
    InsufficientFeatures(3),
    Relocalizing(4),
    ;

    companion object {
        @JvmStatic
        @JniAccess
        fun getStateFromOrdinal(ordinal: Int): ARTrackingStateReason {
            // Codes map one to one, so 3 gives InsufficientFeatures. Any code outside 0..4, such
            // as 5 or -1, throws IllegalArgumentException.
            return when (ordinal) {
                0 -> None
                1 -> Initializing
                2 -> ExcessiveMotion
                3 -> InsufficientFeatures
                4 -> Relocalizing
                else -> {
                    throw IllegalArgumentException("Undefined ${ARTrackingStateReason::class.java} ordinal. Given ordinal = $ordinal")
                }
            }
        }
    }
}
