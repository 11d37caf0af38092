/*
 * Generic add and remove subscription contract that managers implement for their listener type.
 */
package com.brabevel.core.management.interfaces

/**
 * Something that listeners of type [T] can subscribe to.
 */
interface Advertiser<T> {
    fun addListener(listener: T)

    fun removeListener(listener: T)
}
