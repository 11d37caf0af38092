/*
 * Inflates the path finding layout straight into parent and binds its footer and route header
 * views, with parent itself serving as the binding root. Lookups run in order inside a labeled
 * block. The first missing view exits the block to throw a NullPointerException that names that
 * view's resource.
 */
package com.brabevel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;

import androidx.annotation.NonNull;

import com.brabevel.core.R;
import com.brabevel.core.map.views.pathfinding.NavigationFooterView;
import com.brabevel.core.map.views.route.RouteHeaderView;

public final class PathFindingBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final NavigationFooterView navigationFooterView;

  @NonNull
  public final RouteHeaderView routeHeaderView;

  private PathFindingBinding(@NonNull View rootView,
      @NonNull NavigationFooterView navigationFooterView,
      @NonNull RouteHeaderView routeHeaderView) {
    this.rootView = rootView;
    this.navigationFooterView = navigationFooterView;
    this.routeHeaderView = routeHeaderView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PathFindingBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The two-argument inflate attaches the layout's views to parent at once, so parent must be
    // non-null and attaching cannot be deferred.
    inflater.inflate(R.layout.view_path_finding, parent);
    // Holds the id of the last looked-up view, used for the error message if one is missing
    int id;
    missingId: {
      id = R.id.navigationFooterView;
      // Children are searched under parent, because the inflated views now live there.
      NavigationFooterView navigationFooterView = ViewBindings.findChildViewById(parent, id);
      if (navigationFooterView == null) {
        break missingId;
      }

      id = R.id.routeHeaderView;
      RouteHeaderView routeHeaderView = ViewBindings.findChildViewById(parent, id);
      if (routeHeaderView == null) {
        break missingId;
      }

      // Reached only when both lookups succeed, so neither field is ever null.
      return new PathFindingBinding(parent, navigationFooterView, routeHeaderView);
    }
    String missingId = parent.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
