/*
 * Runs an action once, after the next global layout pass of a view: the listener removes itself
 * from the view's tree observer and then runs the action if one is set.
 */
package com.brabevel.core.util;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;

public final class ViewLayoutListener implements OnGlobalLayoutListener {

    final View view;
    final Runnable action;

    ViewLayoutListener(final View view, final Runnable action) {
        this.view = view;
        this.action = action;
    }

    @Override
    public void onGlobalLayout() {
        final ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto != null) {
            // Removing before running keeps a layout caused by the action from calling this again.
            vto.removeOnGlobalLayoutListener(this);
        }
        if (action != null) {
            action.run();
        }
    }
}
