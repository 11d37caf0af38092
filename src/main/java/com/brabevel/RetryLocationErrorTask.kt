/*
 * Queues a LocationErrorDialogAction, with the widget as both arguments, on the widget's
 * end-of-loading task handler.
 */
package com.brabevel

import com.brabevel.core.map.views.PTRMapWidgetFragment

internal class RetryLocationErrorTask(val owner: PoiNavigator, val widget: PTRMapWidgetFragment) : () -> Unit {
    override fun invoke() {
        widget.mapDidEndLoadingTaskHandler.handle(LocationErrorDialogAction(widget, widget))
    }
}
