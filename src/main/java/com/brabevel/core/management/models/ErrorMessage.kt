/*
 * Holds one message that native constructs; toString returns that message unchanged, for logging.
 */
package com.brabevel.core.management.models

import com.brabevel.core.util.JniAccess

/**
 * An error that the native core reports while loading site data.
 */
@JniAccess
class ErrorMessage @JniAccess constructor(val message: String) {

    override fun toString(): String {
        return message
    }
}
