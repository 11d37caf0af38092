/*
 * Inflates building_filter_item and binds its name TextView. It throws with the resource name when
 * the layout lacks that view.
 */
package com.brabevel;

import android.view.LayoutInflater;
import android.view.View;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brabevel.core.R;

/**
 * Typed references to the views of building_filter_item: a clickable frame around the building's
 * name.
 */
public final class BuildingFilterItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView textViewFacilityName;

  private BuildingFilterItemBinding(@NonNull FrameLayout rootView,
      @NonNull TextView textViewFacilityName) {
    this.rootView = rootView;
    this.textViewFacilityName = textViewFacilityName;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static BuildingFilterItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated without a parent; the caller adds the root with its own layout params.
    View rootView = inflater.inflate(R.layout.building_filter_item, null, false);
    int id = R.id.textViewFacilityName;
    // The lookup searches under the root's children, so the name view may sit at any depth below
    // the frame but cannot be the frame itself.
    TextView textViewFacilityName = ViewBindings.findChildViewById(rootView, id);
    if (textViewFacilityName == null) {
      // A missing view surfaces here as a NullPointerException naming the id, rather than later at
      // first use.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The layout's root must be a FrameLayout, otherwise this cast throws ClassCastException.
    return new BuildingFilterItemBinding((FrameLayout) rootView, textViewFacilityName);
  }
}
