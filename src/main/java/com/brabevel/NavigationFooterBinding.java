/*
 * Inflates the navigation footer layout and binds its cancel button and POI name text, failing
 * fast when either child is absent. inflate optionally adds the root to parent, then looks the
 * children up in order. A missing child jumps out of the labeled block to throw a
 * NullPointerException that names its resource.
 */
package com.brabevel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brabevel.core.R;

public final class NavigationFooterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView poiNameText;

  private NavigationFooterBinding(@NonNull ConstraintLayout rootView, @NonNull Button cancelButton,
      @NonNull TextView poiNameText) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.poiNameText = poiNameText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so it returns the layout root itself. The
    // addView below attaches it instead, and that call needs a non-null parent.
    View rootView = inflater.inflate(R.layout.view_navigation_footer, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    // Holds the id of the last looked-up view, used for the error message if one is missing
    int id;
    // Each id is assigned just before its lookup, so after a break it names exactly the view that
    // was missing.
    missingId: {
      id = R.id.navigationFooterCancelBtn;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.navigationFooterPoiNameTv;
      TextView poiNameText = ViewBindings.findChildViewById(rootView, id);
      if (poiNameText == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ConstraintLayout.
      return new NavigationFooterBinding((ConstraintLayout) rootView, cancelButton, poiNameText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
