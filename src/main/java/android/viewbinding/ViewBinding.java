/*
 * Lets code reach any binding's root view without knowing its class.
 */
package android.viewbinding;

import android.view.View;

/**
 * A class that holds the views of one layout, bound by their ids.
 */
public interface ViewBinding {
    View getRoot();
}
