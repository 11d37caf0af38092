/*
 * Wraps an inflated anim_helper root as a binding with its icon and message views. It fails fast
 * with the resource name of the first required view it cannot find.
 */
package com.brabevel;

import android.view.View;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brabevel.core.R;

/**
 * Typed references to the views of anim_helper, one route step of the route header. The header
 * includes it twice: the step shown and a copy that animates the step change.
 */
public final class AnimHelperBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView directionIconImg;

  @NonNull
  public final TextView directionMessageTv;

  private AnimHelperBinding(@NonNull LinearLayout rootView, @NonNull ImageView directionIconImg,
      @NonNull TextView directionMessageTv) {
    this.rootView = rootView;
    this.directionIconImg = directionIconImg;
    this.directionMessageTv = directionMessageTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Binds an already inflated step, the root of an include.
   */
  @NonNull
  public static AnimHelperBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so breaking out leaves id naming the first
    // missing view. For example, with the icon present and the message absent, the error names
    // directionMessageTv.
    missingId: {
      id = R.id.directionIconImg;
      ImageView directionIconImg = ViewBindings.findChildViewById(rootView, id);
      if (directionIconImg == null) {
        break missingId;
      }

      id = R.id.directionMessageTv;
      TextView directionMessageTv = ViewBindings.findChildViewById(rootView, id);
      if (directionMessageTv == null) {
        break missingId;
      }

      // The root must be a LinearLayout, otherwise this cast throws ClassCastException.
      return new AnimHelperBinding((LinearLayout) rootView, directionIconImg, directionMessageTv);
    }
    // getResourceName turns the int id back into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
