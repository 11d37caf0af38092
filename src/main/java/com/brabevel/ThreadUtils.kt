/*
 * Detects the UI thread by comparing the current Looper with the main one.
 */
package com.brabevel

import android.os.Looper

object ThreadUtils {

    /**
     * True when called on the main (UI) thread.
     */
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
