package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.util.PTRAdvertiserImpl

/**
 * Lets callers pass a Kotlin lambda typed to PTRListener.
 */
internal fun PTRAdvertiserImpl<PTRListener>.advertise(advertiserFunction: (PTRListener) -> Unit) {
    advertise(advertiserFunction)
}

/**
 * Same as [advertise]; the name the search sheet uses.
 */
internal fun PTRAdvertiserImpl<PTRListener>.advertiseEvents(advertiserFunction: (PTRListener) -> Unit) {
    advertise(advertiserFunction)
}
