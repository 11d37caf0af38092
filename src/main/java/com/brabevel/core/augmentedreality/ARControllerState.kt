package com.brabevel.core.augmentedreality

import com.brabevel.core.util.JniAccess

/**
 * ARControllerState holds the current state of the controller when Augmented
 * Reality is currently being used.
 *
 */
enum class ARControllerState(val state: Int) {
    Stopped(0),
    Started(1);

    companion object {
        /**
         * Exposed statically for native code. It maps 0 and 1 to states and throws
         * IllegalArgumentException for any other value.
         */
        @JvmStatic
        @JniAccess
        fun getStateFromOrdinal(ordinal: Int): ARControllerState =
            when (ordinal) {
                0 -> Stopped
                1 -> Started
               else -> {
                   throw IllegalArgumentException("Undefined " + ARControllerState::class.java + " ordinal. Given ordinal = $ordinal")
               }
            }
    }
}
