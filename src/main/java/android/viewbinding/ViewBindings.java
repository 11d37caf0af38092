/*
 * Holds the static lookup that every binding class uses to find its views under a root.
 */
package android.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/**
 * Lookups used by the binding classes.
 */
public final class ViewBindings {
    private ViewBindings() {
    }

    /**
     * Returns the direct child of {@code rootView} with the given id, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        // A plain view has no children, so nothing is ever found under it.
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            // findViewById searches each child and its descendants, so the first match in child
            // order wins and the root itself is never matched.
            View child = group.getChildAt(i).findViewById(id);
            if (child != null) {
                return (T) child;
            }
        }
        return null;
    }
}
