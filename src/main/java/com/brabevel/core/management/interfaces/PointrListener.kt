/*
 * Callback interface: implementers receive the Pointr state each time it is reported.
 */
package com.brabevel.core.management.interfaces

import com.brabevel.core.management.Pointr

/**
 * Listens to the state of [Pointr].
 */
interface PointrListener {
    fun onStateUpdated(state: Pointr.State)
}
