/*
 * Converts integer tracking-state codes coming from native code into enum values through
 * getStateFromOrdinal, which JNI calls.
 */
package com.brabevel.core.augmentedreality.model

import com.brabevel.core.util.JniAccess
import kotlin.jvm.JvmStatic

enum class ARTrackingState(val state: Int) {
    NotAvailable(0),
    Limited(1),
    Normal(2),
    ;

    companion object {
        @JvmStatic
        @JniAccess
        fun getStateFromOrdinal(ordinal: Int): ARTrackingState {
            // An explicit mapping, so any code outside 0..2, such as 3, throws
            // IllegalArgumentException instead of picking a value.
            return when (ordinal) {
                0 -> NotAvailable
                1 -> Limited
                2 -> Normal
                else -> {
                    throw IllegalArgumentException("Undefined ${ARTrackingState::class.java} ordinal. Given ordinal = $ordinal")
                }
            }
        }
    }
}
