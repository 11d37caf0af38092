/*
 * Inflates the route header layout directly into parent and binds its views, wrapping two of them
 * in AnimHelperBinding. Lookups run in order inside a labeled block, and each one assigns id
 * first. The first missing view therefore breaks out to a NullPointerException that names it.
 * parent becomes the binding root because the inflated views are attached to it.
 */
package com.brabevel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.brabevel.core.R;

public final class RouteHeaderBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AnimHelperBinding animHelper;

  @NonNull
  public final AnimHelperBinding mainView;

  @NonNull
  public final FrameLayout routeHeaderDirectionsContainer;

  @NonNull
  public final ImageView routeHeaderProgressImg;

  private RouteHeaderBinding(@NonNull View rootView, @NonNull AnimHelperBinding animHelper,
      @NonNull AnimHelperBinding mainView,
      @NonNull FrameLayout routeHeaderDirectionsContainer, @NonNull ImageView routeHeaderFlagImg,
      @NonNull View routeHeaderProgressBar, @NonNull View routeHeaderProgressBarBackground,
      @NonNull ImageView routeHeaderProgressImg) {
    this.rootView = rootView;
    this.animHelper = animHelper;
    this.mainView = mainView;
    this.routeHeaderDirectionsContainer = routeHeaderDirectionsContainer;
    this.routeHeaderProgressImg = routeHeaderProgressImg;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static RouteHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The two-argument inflate attaches the views to parent immediately, so every lookup below
    // searches parent rather than a separate root.
    inflater.inflate(R.layout.view_new_route_header, parent);
    // Holds the id of the last looked-up view, used for the error message if one is missing
    int id;
    missingId: {
      id = R.id.animHelper;
      View animHelper = ViewBindings.findChildViewById(parent, id);
      if (animHelper == null) {
        break missingId;
      }
      // animHelper is bound only after it is confirmed non-null, so AnimHelperBinding.bind never
      // receives null here.
      AnimHelperBinding binding_animHelper = AnimHelperBinding.bind(animHelper);

      id = R.id.mainView;
      View mainView = ViewBindings.findChildViewById(parent, id);
      if (mainView == null) {
        break missingId;
      }
      // This follows the same pattern as animHelper: the view is located, null-checked, then
      // wrapped in its own AnimHelperBinding.
      AnimHelperBinding binding_mainView = AnimHelperBinding.bind(mainView);

      id = R.id.routeHeaderDirectionsContainer;
      FrameLayout routeHeaderDirectionsContainer = ViewBindings.findChildViewById(parent, id);
      if (routeHeaderDirectionsContainer == null) {
        break missingId;
      }

      // The flag image and the two progress bar views must all exist, or the lookup fails here
      // like the others.
      id = R.id.routeHeaderFlagImg;
      ImageView routeHeaderFlagImg = ViewBindings.findChildViewById(parent, id);
      if (routeHeaderFlagImg == null) {
        break missingId;
      }

      id = R.id.routeHeaderProgressBar;
      View routeHeaderProgressBar = ViewBindings.findChildViewById(parent, id);
      if (routeHeaderProgressBar == null) {
        break missingId;
      }

      id = R.id.routeHeaderProgressBarBackground;
      View routeHeaderProgressBarBackground = ViewBindings.findChildViewById(parent, id);
      if (routeHeaderProgressBarBackground == null) {
        break missingId;
      }

      id = R.id.routeHeaderProgressImg;
      ImageView routeHeaderProgressImg = ViewBindings.findChildViewById(parent, id);
      if (routeHeaderProgressImg == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed.
      return new RouteHeaderBinding(parent, binding_animHelper, binding_mainView,
          routeHeaderDirectionsContainer, routeHeaderFlagImg, routeHeaderProgressBar,
          routeHeaderProgressBarBackground, routeHeaderProgressImg);
    }
    // The name is resolved from parent's resources, since this method has no separate root view.
    String missingId = parent.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
