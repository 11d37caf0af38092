package com.brabevel

/**
 * The block runs only when the receiver is null, so defaults are lazy.
 */
infix fun <T> T?.orDefault(onNull: () -> T): T = this ?: onNull()
