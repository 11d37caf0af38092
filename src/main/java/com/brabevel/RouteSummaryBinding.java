/*
 * Holds typed references to the views of the view_route_summary layout, whose root must be a
 * LinearLayout. The static inflate method inflates that layout and can add it to a parent. It then
 * looks up ten child views by id and either builds the binding from them or throws with the first
 * id not found. The constructor only stores the references, and getRoot returns the root.
 */
package com.brabevel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.brabevel.core.R;

public final class RouteSummaryBinding implements ViewBinding {
  /**
   * This is the root that getRoot returns; the public fields below are views found inside it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView closeRouteSummaryImageView;

  @NonNull
  public final TextView routeDestinationNameTextView;

  @NonNull
  public final RecyclerView routeDetailsRecyclerView;

  @NonNull
  public final TextView routeSummaryDurationTv;

  @NonNull
  public final ConstraintLayout routeSummaryHeader;

  @NonNull
  public final Button startNavigationButton;

  /**
   * The constructor is private so that instances come only from inflate, once each lookup has
   * succeeded.
   */
  private RouteSummaryBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView closeRouteSummaryImageView,
      @NonNull TextView durationToDestinationLabelTextView,
      @NonNull TextView routeDestinationNameTextView,
      @NonNull RecyclerView routeDetailsRecyclerView, @NonNull TextView routeSourceLabelTextView,
      @NonNull TextView routeSourceValueTextView, @NonNull TextView routeStepDetailsLabelTextView,
      @NonNull TextView routeSummaryDurationTv,
      @NonNull ConstraintLayout routeSummaryHeader, @NonNull Button startNavigationButton) {
    this.rootView = rootView;
    this.closeRouteSummaryImageView = closeRouteSummaryImageView;
    this.routeDestinationNameTextView = routeDestinationNameTextView;
    this.routeDetailsRecyclerView = routeDetailsRecyclerView;
    this.routeSummaryDurationTv = routeSummaryDurationTv;
    this.routeSummaryHeader = routeSummaryHeader;
    this.startNavigationButton = startNavigationButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the same LinearLayout that was passed to the constructor, typed as View to satisfy
    // ViewBinding.
    return rootView;
  }

  @NonNull
  public static RouteSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view afterwards when asked. Parent may be null only
    // when attachToParent is false, because addView is otherwise called on it.
    View rootView = inflater.inflate(R.layout.view_route_summary, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    // Any missing child view breaks out with its id so it can be reported.
    int id;
    // Lookups run in a fixed order and stop at the first null, so id holds the first missing view.
    // If all ten are found, the return inside this block skips the throw below.
    missingId: {
      id = R.id.closeRouteSummaryImageView;
      ImageView closeRouteSummaryImageView = ViewBindings.findChildViewById(rootView, id);
      if (closeRouteSummaryImageView == null) {
        break missingId;
      }

      id = R.id.durationToDestinationLabelTextView;
      TextView durationToDestinationLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (durationToDestinationLabelTextView == null) {
        break missingId;
      }

      id = R.id.routeDestinationNameTextView;
      TextView routeDestinationNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (routeDestinationNameTextView == null) {
        break missingId;
      }

      id = R.id.routeDetailsRecyclerView;
      RecyclerView routeDetailsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (routeDetailsRecyclerView == null) {
        break missingId;
      }

      id = R.id.routeSourceLabelTextView;
      TextView routeSourceLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (routeSourceLabelTextView == null) {
        break missingId;
      }

      id = R.id.routeSourceValueTextView;
      TextView routeSourceValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (routeSourceValueTextView == null) {
        break missingId;
      }

      id = R.id.routeStepDetailsLabelTextView;
      TextView routeStepDetailsLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (routeStepDetailsLabelTextView == null) {
        break missingId;
      }

      id = R.id.routeSummaryDurationTv;
      TextView routeSummaryDurationTv = ViewBindings.findChildViewById(rootView, id);
      if (routeSummaryDurationTv == null) {
        break missingId;
      }

      id = R.id.routeSummaryHeader;
      ConstraintLayout routeSummaryHeader = ViewBindings.findChildViewById(rootView, id);
      if (routeSummaryHeader == null) {
        break missingId;
      }

      id = R.id.startNavigationButton;
      Button startNavigationButton = ViewBindings.findChildViewById(rootView, id);
      if (startNavigationButton == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a LinearLayout; any other root type fails here with
      // a ClassCastException.
      return new RouteSummaryBinding((LinearLayout) rootView, closeRouteSummaryImageView,
          durationToDestinationLabelTextView, routeDestinationNameTextView, routeDetailsRecyclerView,
          routeSourceLabelTextView, routeSourceValueTextView, routeStepDetailsLabelTextView,
          routeSummaryDurationTv, routeSummaryHeader, startNavigationButton);
    }
    // This line is reached only by a break, so id is the lookup that failed. The message then ends
    // with that id's resource name, for example one ending in routeSummaryHeader when that view is
    // missing and every earlier one exists.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
