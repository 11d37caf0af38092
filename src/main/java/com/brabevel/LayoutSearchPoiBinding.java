/*
 * Binds the six views of an already inflated layout_search_poi row, which every search item
 * includes. The views are the name, the location, the distance group and its text, the nearest
 * label and the child expand indicator. The private constructor leaves bind as the only way in,
 * and bind checks the views in order and throws on the first one absent.
 */
package com.brabevel;

import android.view.View;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brabevel.core.R;

/**
 * Typed references to the views of layout_search_poi, the row that the search items include.
 */
public final class LayoutSearchPoiBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final TextView locationTextView;

  @NonNull
  public final LinearLayout layoutPoiDistance;

  @NonNull
  public final TextView distanceToPoiTextView;

  @NonNull
  public final TextView nearestTextView;

  @NonNull
  public final ImageView poiChildExpandIndicator;

  private LayoutSearchPoiBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView nameTextView, @NonNull TextView locationTextView,
      @NonNull LinearLayout layoutPoiDistance, @NonNull TextView distanceToPoiTextView,
      @NonNull TextView nearestTextView, @NonNull ImageView poiChildExpandIndicator) {
    this.rootView = rootView;
    this.nameTextView = nameTextView;
    this.locationTextView = locationTextView;
    this.layoutPoiDistance = layoutPoiDistance;
    this.distanceToPoiTextView = distanceToPoiTextView;
    this.nearestTextView = nearestTextView;
    this.poiChildExpandIndicator = poiChildExpandIndicator;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Binds an already inflated row, such as the root of an include.
   */
  @NonNull
  public static LayoutSearchPoiBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it names the missing view. With the first
    // five views present and no poiChildExpandIndicator, the message names
    // poiChildExpandIndicator.
    missingId: {
      id = R.id.nameTextView;
      // Lookups search below the root's children, so every view must sit inside the row rather
      // than be its root.
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.locationTextView;
      TextView locationTextView = ViewBindings.findChildViewById(rootView, id);
      if (locationTextView == null) {
        break missingId;
      }

      id = R.id.layoutPoiDistance;
      // findChildViewById casts without checking, so a view with this id that is not a
      // LinearLayout fails with ClassCastException at this assignment.
      LinearLayout layoutPoiDistance = ViewBindings.findChildViewById(rootView, id);
      if (layoutPoiDistance == null) {
        break missingId;
      }

      id = R.id.distanceToPoiTextView;
      TextView distanceToPoiTextView = ViewBindings.findChildViewById(rootView, id);
      if (distanceToPoiTextView == null) {
        break missingId;
      }

      id = R.id.nearestTextView;
      TextView nearestTextView = ViewBindings.findChildViewById(rootView, id);
      if (nearestTextView == null) {
        break missingId;
      }

      id = R.id.poiChildExpandIndicator;
      ImageView poiChildExpandIndicator = ViewBindings.findChildViewById(rootView, id);
      if (poiChildExpandIndicator == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, otherwise this cast throws ClassCastException.
      return new LayoutSearchPoiBinding((ConstraintLayout) rootView, nameTextView,
          locationTextView, layoutPoiDistance, distanceToPoiTextView, nearestTextView,
          poiChildExpandIndicator);
    }
    // The name comes from the root's resources and reads as package:type/name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
