/*
 * Two null helpers: orDefault gives a fallback computed only when needed, and ifNull runs a side
 * effect for null.
 */
package com.brabevel

/**
 * The block runs only when the receiver is null, so defaults are lazy.
 */
infix fun <T> T?.orDefault(onNull: () -> T): T = this ?: onNull()

/**
 * Runs the block only when the value is null.
 */
fun ifNull(value: Any?, block: () -> Unit) {
    if (value == null) block()
}
