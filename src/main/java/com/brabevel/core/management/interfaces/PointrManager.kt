/*
 * Lifecycle contract with start and stop and no return values.
 */
package com.brabevel.core.management.interfaces

/**
 * A manager that can be started and stopped.
 */
interface PointrManager {
    fun start()

    fun stop()
}
