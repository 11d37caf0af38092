/*
 * Binds map_widget, the map screen's overlay layout, to typed fields. inflate builds the tree and
 * attaches it if asked, then checks the required ids in a fixed order inside one labelled block.
 * The first missing id breaks out to a single throw that names it, and the binding is built only
 * when every id is present. Two holder ids are checked but not kept as fields. fadingView and
 * bottomSheet are second names for the level selector and the route summary, so both names lead to
 * the same view objects.
 */
package com.brabevel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.brabevel.core.R;
import com.brabevel.core.map.views.level_selector.LevelSelectorView;
import com.brabevel.core.map.views.pathfinding.PathFindingView;
import com.brabevel.core.map.views.poi.PoiDetailsView;
import com.brabevel.core.map.views.route.RouteSummaryView;
import com.brabevel.core.map.views.tracking_mode.PTRMapTrackingModeButton;

/**
 * Typed references to the views of map_widget. The root is a CoordinatorLayout, so the POI details
 * and route summary views can be bottom sheets.
 */
public final class MapWidgetBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton arButton;

  @NonNull
  public final TextView closeButton;

  @NonNull
  public final TextView exitButton;

  @NonNull
  public final LevelSelectorView levelSelectorView;

  /**
   * The view that fades back in when navigation ends: the level selector.
   */
  @NonNull
  public final LevelSelectorView fadingView;

  @NonNull
  public final FrameLayout loader;

  @NonNull
  public final PathFindingView pathFindingView;

  @NonNull
  public final PoiDetailsView poiDetailsView;

  @NonNull
  public final LinearLayout rightSideButtonsContainer;

  @NonNull
  public final RouteSummaryView routeSummaryView;

  /**
   * The sheet that collapses when navigation starts: the route summary.
   */
  @NonNull
  public final RouteSummaryView bottomSheet;

  @NonNull
  public final PTRMapTrackingModeButton trackingModeButton;

  /**
   * Has no parameters for the two fragment holders; inflate only checks that they exist, so the
   * binding keeps no field for them.
   */
  private MapWidgetBinding(@NonNull CoordinatorLayout rootView, @NonNull ImageButton arButton,
      @NonNull TextView closeButton, @NonNull TextView exitButton,
      @NonNull LevelSelectorView levelSelectorView, @NonNull FrameLayout loader,
      @NonNull PathFindingView pathFindingView, @NonNull PoiDetailsView poiDetailsView,
      @NonNull LinearLayout rightSideButtonsContainer, @NonNull RouteSummaryView routeSummaryView,
      @NonNull PTRMapTrackingModeButton trackingModeButton) {
    this.rootView = rootView;
    this.arButton = arButton;
    this.closeButton = closeButton;
    this.exitButton = exitButton;
    this.levelSelectorView = levelSelectorView;
    // The same object as levelSelectorView, not a second lookup, so a change made through either
    // name shows through the other.
    this.fadingView = levelSelectorView;
    this.loader = loader;
    this.pathFindingView = pathFindingView;
    this.poiDetailsView = poiDetailsView;
    this.rightSideButtonsContainer = rightSideButtonsContainer;
    this.routeSummaryView = routeSummaryView;
    // The same object as routeSummaryView, so code that treats bottomSheet as a separate view acts
    // on the route summary.
    this.bottomSheet = routeSummaryView;
    this.trackingModeButton = trackingModeButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MapWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so parent's layout params apply. attachToParent true requires a
    // non-null parent.
    View rootView = inflater.inflate(R.layout.map_widget, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    // Holds the id of the last looked-up view, used for the error message if one is missing
    int id;
    // Leaving this block by break skips the return and reaches the throw below. The block's only
    // normal exit is that return, so the code after the block runs only when a view is missing.
    missingId: {
      // The order of the checks decides which id is reported when several are missing: with both
      // arButton and loader absent, the message names arButton.
      id = R.id.arButton;
      ImageButton arButton = ViewBindings.findChildViewById(rootView, id);
      if (arButton == null) {
        break missingId;
      }

      id = R.id.closeButton;
      TextView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.exitButton;
      TextView exitButton = ViewBindings.findChildViewById(rootView, id);
      if (exitButton == null) {
        break missingId;
      }

      id = R.id.levelSelectorView;
      LevelSelectorView levelSelectorView = ViewBindings.findChildViewById(rootView, id);
      if (levelSelectorView == null) {
        break missingId;
      }

      id = R.id.loader;
      FrameLayout loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      // The two holders are filled by fragment transactions through their ids; they are only
      // required here.
      id = R.id.mapFragmentHolder;
      if (ViewBindings.findChildViewById(rootView, id) == null) {
        break missingId;
      }

      id = R.id.pathFindingView;
      PathFindingView pathFindingView = ViewBindings.findChildViewById(rootView, id);
      if (pathFindingView == null) {
        break missingId;
      }

      id = R.id.poiDetailsView;
      PoiDetailsView poiDetailsView = ViewBindings.findChildViewById(rootView, id);
      if (poiDetailsView == null) {
        break missingId;
      }

      id = R.id.rightSideButtonsContainer;
      LinearLayout rightSideButtonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (rightSideButtonsContainer == null) {
        break missingId;
      }

      id = R.id.routeSummaryView;
      RouteSummaryView routeSummaryView = ViewBindings.findChildViewById(rootView, id);
      if (routeSummaryView == null) {
        break missingId;
      }

      id = R.id.searchFragmentHolder;
      if (ViewBindings.findChildViewById(rootView, id) == null) {
        break missingId;
      }

      id = R.id.trackingModeButton;
      PTRMapTrackingModeButton trackingModeButton = ViewBindings.findChildViewById(rootView, id);
      if (trackingModeButton == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed. The cast assumes the layout's root is a
      // CoordinatorLayout and throws ClassCastException otherwise.
      return new MapWidgetBinding((CoordinatorLayout) rootView, arButton, closeButton, exitButton,
          levelSelectorView, loader, pathFindingView, poiDetailsView, rightSideButtonsContainer,
          routeSummaryView, trackingModeButton);
    }
    // The message names the first missing view in "package:id/name" form.
    String missingId = rootView.getResources().getResourceName(id);
    // Every missing view, whichever id it has, ends in this NullPointerException, so a caller that
    // handles the error must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
