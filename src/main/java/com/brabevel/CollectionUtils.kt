/*
 * Helper that makes a mutable collection hold exactly another collection's elements.
 */
package com.brabevel

/**
 * Clears first, so an empty argument leaves the receiver empty.
 */
internal fun <T> MutableCollection<T>.replaceAll(otherCollection: Collection<T>) {
    clear()
    addAll(otherCollection)
}
