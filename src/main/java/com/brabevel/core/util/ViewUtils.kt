/*
 * Attaches global layout listeners to views and converts dp to whole pixels.
 */
package com.brabevel.core.util

import android.content.res.Resources
import android.view.View
import android.view.ViewTreeObserver
import kotlin.math.roundToInt

object ViewUtils {

    fun runWhenLaidOut(view: View?, runWhenLaidOut: Runnable?) {
        view?.viewTreeObserver?.addOnGlobalLayoutListener(ViewLayoutListener(view, runWhenLaidOut))
    }

    /**
     * Uses the system display density, e.g. 3 dp at density 1.5 is 4.5, rounded to 5 px.
     */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
}
