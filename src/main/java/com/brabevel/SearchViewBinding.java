/*
 * Inflates the search view layout, whose root is a LinearLayout, and binds the search bar, filter
 * row, result list, loader, message text and icons. inflate builds the layout detached and adds it
 * to parent when asked. It then looks each child up by id in a labeled block, and a null result
 * breaks out to throw a NullPointerException naming the missing view. The root is exposed both as
 * a plain View through getRoot and as a LinearLayout through getRootLayout.
 */
package com.brabevel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brabevel.core.R;
import com.brabevel.core.map.views.helper_views.PTRLoader;

public final class SearchViewBinding implements ViewBinding {
  /**
   * The layout root; inflate casts it to LinearLayout, so the layout's top element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout collapsePoiGroup;

  @NonNull
  public final ImageView collapseSearchViewImg;

  @NonNull
  public final HorizontalScrollView searchFiltersHorizontalScrollView;

  @NonNull
  public final LinearLayout searchFiltersLayout;

  @NonNull
  public final ExpandableListView searchRecyclerView;

  @NonNull
  public final ConstraintLayout searchViewBarLayout;

  @NonNull
  public final EditText searchViewEt;

  /**
   * A plain View found by id, with no narrower type required.
   */
  @NonNull
  public final View searchViewEtOverlay;

  /**
   * The loader is a PTRLoader, the same type used in the POI detail view.
   */
  @NonNull
  public final PTRLoader searchViewLoader;

  @NonNull
  public final TextView searchViewMessageTv;

  @NonNull
  public final ImageView searchViewRightImg;

  /**
   * The constructor is private, so instances come only from inflate, after every required view has
   * been found.
   */
  private SearchViewBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout collapsePoiGroup,
      @NonNull ImageView collapseSearchViewImg,
      @NonNull HorizontalScrollView searchFiltersHorizontalScrollView,
      @NonNull LinearLayout searchFiltersLayout, @NonNull LinearLayout searchLayout,
      @NonNull ExpandableListView searchRecyclerView,
      @NonNull ConstraintLayout searchViewBarLayout, @NonNull EditText searchViewEt,
      @NonNull View searchViewEtOverlay, @NonNull PTRLoader searchViewLoader,
      @NonNull TextView searchViewMessageTv, @NonNull ImageView searchViewRightImg) {
    this.rootView = rootView;
    this.collapsePoiGroup = collapsePoiGroup;
    this.collapseSearchViewImg = collapseSearchViewImg;
    this.searchFiltersHorizontalScrollView = searchFiltersHorizontalScrollView;
    this.searchFiltersLayout = searchFiltersLayout;
    this.searchRecyclerView = searchRecyclerView;
    this.searchViewBarLayout = searchViewBarLayout;
    this.searchViewEt = searchViewEt;
    this.searchViewEtOverlay = searchViewEtOverlay;
    this.searchViewLoader = searchViewLoader;
    this.searchViewMessageTv = searchViewMessageTv;
    this.searchViewRightImg = searchViewRightImg;
  }

  /**
   * Returns the same object as getRoot, typed as LinearLayout so callers need no cast.
   */
  @NonNull
  public LinearLayout getRootLayout() {
    return rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false the inflater returns this layout's own root, and parent, when
    // given, only supplies its layout parameters.
    View rootView = inflater.inflate(R.layout.search_view, parent, false);
    // Adding the view requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(rootView);
    }
    // Holds the id of the last looked-up view, used for the error message if one is missing
    int id;
    // Each id is set just before its lookup, so a break leaves id naming the missing view. The
    // first missing view in this order is the one reported.
    missingId: {
      id = R.id.collapsePoiGroup;
      FrameLayout collapsePoiGroup = ViewBindings.findChildViewById(rootView, id);
      if (collapsePoiGroup == null) {
        break missingId;
      }

      id = R.id.collapseSearchViewImg;
      ImageView collapseSearchViewImg = ViewBindings.findChildViewById(rootView, id);
      if (collapseSearchViewImg == null) {
        break missingId;
      }

      id = R.id.searchFiltersHorizontalScrollView;
      HorizontalScrollView searchFiltersHorizontalScrollView =
          ViewBindings.findChildViewById(rootView, id);
      if (searchFiltersHorizontalScrollView == null) {
        break missingId;
      }

      id = R.id.searchFiltersLayout;
      LinearLayout searchFiltersLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchFiltersLayout == null) {
        break missingId;
      }

      // This is the root itself, taken by cast and not by lookup, so it cannot be missing and id
      // is left unchanged.
      LinearLayout searchLayout = (LinearLayout) rootView;

      // Looked up as an ExpandableListView, so a different view type under this id would fail the
      // assignment cast.
      id = R.id.searchRecyclerView;
      ExpandableListView searchRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (searchRecyclerView == null) {
        break missingId;
      }

      id = R.id.searchViewBarLayout;
      ConstraintLayout searchViewBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchViewBarLayout == null) {
        break missingId;
      }

      id = R.id.searchViewEt;
      EditText searchViewEt = ViewBindings.findChildViewById(rootView, id);
      if (searchViewEt == null) {
        break missingId;
      }

      id = R.id.searchViewEtOverlay;
      View searchViewEtOverlay = ViewBindings.findChildViewById(rootView, id);
      if (searchViewEtOverlay == null) {
        break missingId;
      }

      id = R.id.searchViewLoader;
      PTRLoader searchViewLoader = ViewBindings.findChildViewById(rootView, id);
      if (searchViewLoader == null) {
        break missingId;
      }

      id = R.id.searchViewMessageTv;
      TextView searchViewMessageTv = ViewBindings.findChildViewById(rootView, id);
      if (searchViewMessageTv == null) {
        break missingId;
      }

      id = R.id.searchViewRightImg;
      ImageView searchViewRightImg = ViewBindings.findChildViewById(rootView, id);
      if (searchViewRightImg == null) {
        break missingId;
      }

      // searchLayout is the root, so it is passed twice: as the root and as searchLayout.
      return new SearchViewBinding(searchLayout, collapsePoiGroup, collapseSearchViewImg,
          searchFiltersHorizontalScrollView, searchFiltersLayout, searchLayout, searchRecyclerView,
          searchViewBarLayout, searchViewEt, searchViewEtOverlay, searchViewLoader,
          searchViewMessageTv, searchViewRightImg);
    }
    // getResourceName expands the numeric id into its full resource name, such as
    // package:id/searchViewEt, for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
