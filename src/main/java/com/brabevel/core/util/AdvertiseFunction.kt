/*
 * Being a fun interface, it lets callers pass a lambda for the action applied to each listener.
 */
package com.brabevel.core.util

/**
 * What an advertiser does with each of its listeners.
 */
fun interface AdvertiseFunction<T> {
    fun advertise(listener: T)
}
