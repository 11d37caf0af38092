/*
 * Keeps listeners in a synchronized set and takes one shared lock around every change and the
 * advertise loop. Adds, removes and clears through these methods therefore wait until a running
 * advertise finishes.
 */
package com.brabevel.core.util

import com.brabevel.core.management.interfaces.Advertiser
import java.util.Collections
import java.util.HashSet

open class PTRAdvertiserImpl<T> : Advertiser<T> {

    val listeners: MutableSet<T> = Collections.synchronizedSet(HashSet())
    val lock = Any()

    override fun addListener(listener: T) {
        // Adding a listener that is already present leaves the set unchanged, so it is still
        // called once per advertise.
        synchronized(lock) { listeners.add(listener) }
    }

    override fun removeListener(listener: T) {
        synchronized(lock) { listeners.remove(listener) }
    }

    fun removeAllListeners() {
        synchronized(lock) { listeners.clear() }
    }

    fun isListenersEmpty(): Boolean {
        synchronized(lock) { return listeners.isEmpty() }
    }

    fun advertise(advertiserFunction: AdvertiseFunction<T>) {
        synchronized(lock) {
            listeners.forEach {
                // Listeners run on the caller's thread while the lock is held.
                advertiserFunction.advertise(it)
            }
        }
    }

}
