/*
 * Inflates item_search_poi_group, optionally adds it to parent, then binds the included POI row
 * and the four views of the expand toggle. Lookups run in a fixed order, and the first missing
 * view ends the binding with a NullPointerException naming its id.
 */
package com.brabevel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brabevel.core.R;

/**
 * Typed references to the views of item_search_poi_group: the row of a POI group, with the
 * show / hide toggle for its further POIs.
 */
public final class ItemSearchPoiGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LayoutSearchPoiBinding searchPoiLayout;

  @NonNull
  public final LinearLayout poiGroupExpandIndicator;

  @NonNull
  public final TextView poiGroupLocationsTextView;

  @NonNull
  public final TextView textViewExpandStatus;

  @NonNull
  public final ImageView poiGroupExpandArrow;

  private ItemSearchPoiGroupBinding(@NonNull LinearLayout rootView,
      @NonNull LayoutSearchPoiBinding searchPoiLayout,
      @NonNull LinearLayout poiGroupExpandIndicator, @NonNull TextView poiGroupLocationsTextView,
      @NonNull TextView textViewExpandStatus, @NonNull ImageView poiGroupExpandArrow) {
    this.rootView = rootView;
    this.searchPoiLayout = searchPoiLayout;
    this.poiGroupExpandIndicator = poiGroupExpandIndicator;
    this.poiGroupLocationsTextView = poiGroupLocationsTextView;
    this.textViewExpandStatus = textViewExpandStatus;
    this.poiGroupExpandArrow = poiGroupExpandArrow;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchPoiGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so parent's layout params apply. attachToParent true requires a
    // non-null parent.
    View rootView = inflater.inflate(R.layout.item_search_poi_group, parent, false);
    // The root is added before the lookups run, so when a required view is missing the exception
    // is thrown with the row already inside parent.
    if (attachToParent) {
      parent.addView(rootView);
    }
    int id;
    // Every lookup sets id first, so on a break id still holds the view that was not found. With
    // every view present except poiGroupExpandArrow, the message names poiGroupExpandArrow.
    missingId: {
      id = R.id.searchPoiLayout;
      View searchPoiLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchPoiLayout == null) {
        break missingId;
      }
      // The nested row is bound before the toggle views are looked up. A view missing inside it
      // therefore throws from LayoutSearchPoiBinding.bind, which names that row's missing id
      // instead.
      LayoutSearchPoiBinding binding_searchPoiLayout = LayoutSearchPoiBinding.bind(searchPoiLayout);

      id = R.id.poiGroupExpandIndicator;
      // Like every lookup here, this searches all of the root's descendants, including the
      // included row, and takes the first match in child order.
      LinearLayout poiGroupExpandIndicator = ViewBindings.findChildViewById(rootView, id);
      if (poiGroupExpandIndicator == null) {
        break missingId;
      }

      id = R.id.poiGroupLocationsTextView;
      TextView poiGroupLocationsTextView = ViewBindings.findChildViewById(rootView, id);
      if (poiGroupLocationsTextView == null) {
        break missingId;
      }

      id = R.id.textViewExpandStatus;
      TextView textViewExpandStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewExpandStatus == null) {
        break missingId;
      }

      id = R.id.poiGroupExpandArrow;
      ImageView poiGroupExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (poiGroupExpandArrow == null) {
        break missingId;
      }

      // The root must be a LinearLayout, otherwise this cast throws ClassCastException.
      return new ItemSearchPoiGroupBinding((LinearLayout) rootView, binding_searchPoiLayout,
          poiGroupExpandIndicator, poiGroupLocationsTextView, textViewExpandStatus,
          poiGroupExpandArrow);
    }
    // getResourceName turns the int id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
