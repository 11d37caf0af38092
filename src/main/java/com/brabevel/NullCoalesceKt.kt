package com.brabevel

/**
 * The block runs only when the receiver is null, so defaults are lazy.
 */
infix fun <T: Any> T?.orDefault(block: () -> T): T = this ?: block()

/**
 * Runs the block only when the value is null.
 */
fun ifNull(value: Any?, block: () -> Unit) {
    if (value == null) block()
}
