/*
 * Binds the map_fragment layout to typed fields. inflate builds the view tree, attaches it if
 * asked, then looks up the map view by id and throws if it is absent, so a binding always holds
 * both the root and a map view. Callers use getRoot as the fragment's content view and mapView to
 * drive the map.
 */
package com.brabevel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.brabevel.core.R;
import com.mapbox.mapboxsdk.maps.MapView;

/**
 * Typed references to the views of map_fragment. The root is the CoordinatorLayout that holds the
 * map view.
 */
public final class MapFragmentBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MapView mapView;

  private MapFragmentBinding(@NonNull CoordinatorLayout rootView, @NonNull MapView mapView) {
    this.rootView = rootView;
    this.mapView = mapView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MapFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so parent's layout params apply. attachToParent true requires a
    // non-null parent.
    View rootView = inflater.inflate(R.layout.map_fragment, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    int id = R.id.mapView;
    MapView mapView = ViewBindings.findChildViewById(rootView, id);
    // A layout without the map view fails here, and getResourceName puts the full
    // "package:id/name" form of the id into the message.
    if (mapView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast holds only while the layout's root is a CoordinatorLayout; any other root type
    // throws ClassCastException here.
    return new MapFragmentBinding((CoordinatorLayout) rootView, mapView);
  }
}
