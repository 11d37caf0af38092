/*
 * Inflates the POI detail layout and binds its text views, close image, image list, route button,
 * loader and wrapper. inflate first builds the layout detached and adds it to parent when asked.
 * It then looks each child up by id inside a labeled block. The first lookup that returns null
 * breaks out, and the id it still holds names the view in the NullPointerException thrown. The
 * binding is built only when every lookup succeeds, so a caller never receives one with a null
 * field.
 */
package com.brabevel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.brabevel.core.R;
import com.brabevel.core.map.views.helper_views.PTRLoader;

public final class PoiDetailBinding implements ViewBinding {
  /**
   * The inflated layout root, also returned by getRoot; inflate casts it, so the layout must have
   * a ConstraintLayout at its top.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView durationToPoiValueTextView;

  @NonNull
  public final TextView openingTimesTextView;

  @NonNull
  public final TextView poiDescriptionTextView;

  @NonNull
  public final ImageView poiDetailCloseImageView;

  @NonNull
  public final TextView poiImagesLabelTextView;

  @NonNull
  public final RecyclerView poiImagesRecyclerView;

  @NonNull
  public final TextView poiLocationTv;

  @NonNull
  public final TextView poiNameTextView;

  @NonNull
  public final Button routeToPoiButton;

  /**
   * findChildViewById is generic, so the cast happens on assignment, and a view of another type
   * under this id would fail with a ClassCastException.
   */
  @NonNull
  public final PTRLoader routeToPoiLoader;

  @NonNull
  public final ConstraintLayout routeToPoiWrapper;

  /**
   * The constructor is private, so inflate is the only way to obtain an instance.
   */
  private PoiDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView durationToPoiValueTextView, @NonNull TextView openingTimesTextView,
      @NonNull TextView poiDescriptionTextView, @NonNull ImageView poiDetailCloseImageView,
      @NonNull ConstraintLayout poiImagesGroup, @NonNull TextView poiImagesLabelTextView,
      @NonNull RecyclerView poiImagesRecyclerView, @NonNull TextView poiLocationTv,
      @NonNull TextView poiNameTextView, @NonNull Button routeToPoiButton,
      @NonNull PTRLoader routeToPoiLoader, @NonNull ConstraintLayout routeToPoiWrapper,
      @NonNull TextView sourceLocationLabel, @NonNull TextView sourceLocationValue) {
    this.rootView = rootView;
    this.durationToPoiValueTextView = durationToPoiValueTextView;
    this.openingTimesTextView = openingTimesTextView;
    this.poiDescriptionTextView = poiDescriptionTextView;
    this.poiDetailCloseImageView = poiDetailCloseImageView;
    this.poiImagesLabelTextView = poiImagesLabelTextView;
    this.poiImagesRecyclerView = poiImagesRecyclerView;
    this.poiLocationTv = poiLocationTv;
    this.poiNameTextView = poiNameTextView;
    this.routeToPoiButton = routeToPoiButton;
    this.routeToPoiLoader = routeToPoiLoader;
    this.routeToPoiWrapper = routeToPoiWrapper;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PoiDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns this layout's own root; parent, if given, only
    // supplies layout parameters.
    View rootView = inflater.inflate(R.layout.view_poi_detail, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(rootView);
    }
    // Holds the id of the last looked-up view, used for the error message if one is missing
    int id;
    // Each id is assigned before its lookup, so on a break it identifies exactly the missing view.
    // The lookup order decides which missing view is reported first.
    missingId: {
      id = R.id.durationToPoiValueTextView;
      TextView durationToPoiValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (durationToPoiValueTextView == null) {
        break missingId;
      }

      id = R.id.openingTimesTextView;
      TextView openingTimesTextView = ViewBindings.findChildViewById(rootView, id);
      if (openingTimesTextView == null) {
        break missingId;
      }

      id = R.id.poiDescriptionTextView;
      TextView poiDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (poiDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.poiDetailCloseImageView;
      ImageView poiDetailCloseImageView = ViewBindings.findChildViewById(rootView, id);
      if (poiDetailCloseImageView == null) {
        break missingId;
      }

      // The images group is the root itself, cast instead of looked up, so it cannot be missing
      // and leaves id unchanged.
      ConstraintLayout poiImagesGroup = (ConstraintLayout) rootView;

      id = R.id.poiImagesLabelTextView;
      TextView poiImagesLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (poiImagesLabelTextView == null) {
        break missingId;
      }

      id = R.id.poiImagesRecyclerView;
      RecyclerView poiImagesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (poiImagesRecyclerView == null) {
        break missingId;
      }

      id = R.id.poiLocationTv;
      TextView poiLocationTv = ViewBindings.findChildViewById(rootView, id);
      if (poiLocationTv == null) {
        break missingId;
      }

      id = R.id.poiNameTextView;
      TextView poiNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (poiNameTextView == null) {
        break missingId;
      }

      id = R.id.routeToPoiButton;
      Button routeToPoiButton = ViewBindings.findChildViewById(rootView, id);
      if (routeToPoiButton == null) {
        break missingId;
      }

      id = R.id.routeToPoiLoader;
      PTRLoader routeToPoiLoader = ViewBindings.findChildViewById(rootView, id);
      if (routeToPoiLoader == null) {
        break missingId;
      }

      id = R.id.routeToPoiWrapper;
      ConstraintLayout routeToPoiWrapper = ViewBindings.findChildViewById(rootView, id);
      if (routeToPoiWrapper == null) {
        break missingId;
      }

      // The source location label and value are required like the other views, so a layout without
      // either one fails here.
      id = R.id.sourceLocationLabelTextView;
      TextView sourceLocationLabel = ViewBindings.findChildViewById(rootView, id);
      if (sourceLocationLabel == null) {
        break missingId;
      }

      id = R.id.sourceLocationValueTextView;
      TextView sourceLocationValue = ViewBindings.findChildViewById(rootView, id);
      if (sourceLocationValue == null) {
        break missingId;
      }

      return new PoiDetailBinding((ConstraintLayout) rootView, durationToPoiValueTextView,
          openingTimesTextView, poiDescriptionTextView, poiDetailCloseImageView, poiImagesGroup,
          poiImagesLabelTextView, poiImagesRecyclerView, poiLocationTv, poiNameTextView,
          routeToPoiButton, routeToPoiLoader, routeToPoiWrapper, sourceLocationLabel,
          sourceLocationValue);
    }
    // getResourceName turns the numeric id into its full resource name, such as
    // package:id/routeToPoiButton, for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
