/*
 * Inflates item_search_poi and wraps its included row in a LayoutSearchPoiBinding, so callers
 * reach the row's views through searchPoiLayout.
 */
package com.brabevel;

import android.view.LayoutInflater;
import android.view.View;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.brabevel.core.R;

/**
 * Typed references to the views of item_search_poi: the search result row of a single POI.
 */
public final class ItemSearchPoiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LayoutSearchPoiBinding searchPoiLayout;

  private ItemSearchPoiBinding(@NonNull LinearLayout rootView,
      @NonNull LayoutSearchPoiBinding searchPoiLayout) {
    this.rootView = rootView;
    this.searchPoiLayout = searchPoiLayout;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchPoiBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated without a parent; the list gives the row its layout params.
    View rootView = inflater.inflate(R.layout.item_search_poi, null, false);
    int id = R.id.searchPoiLayout;
    // Only the include's root is looked up here; the views inside it are checked by
    // LayoutSearchPoiBinding.bind.
    View searchPoiLayout = ViewBindings.findChildViewById(rootView, id);
    if (searchPoiLayout == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // bind throws its own NullPointerException when the included row lacks one of its views. The
    // cast requires a LinearLayout root.
    return new ItemSearchPoiBinding((LinearLayout) rootView,
        LayoutSearchPoiBinding.bind(searchPoiLayout));
  }
}
