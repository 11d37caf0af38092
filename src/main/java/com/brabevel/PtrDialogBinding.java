/*
 * Binds ptr_dialog to typed fields for an icon, a large text, a small text and two buttons.
 * inflate uses no parent and looks up the five ids in order inside a labelled block. The first
 * absent id breaks out to one throw that names it, and the binding is built around the
 * LinearLayout root only when all five are found.
 */
package com.brabevel;

import android.view.LayoutInflater;
import android.view.View;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brabevel.core.R;

/**
 * Typed references to the views of ptr_dialog: an icon, two texts and two buttons.
 */
public final class PtrDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ptrDialogImg;

  @NonNull
  public final TextView ptrDialogBigTv;

  @NonNull
  public final TextView ptrDialogSmallTv;

  @NonNull
  public final Button primaryPtrDialogButton;

  @NonNull
  public final Button secondaryPtrDialogButton;

  private PtrDialogBinding(@NonNull LinearLayout rootView, @NonNull ImageView ptrDialogImg,
      @NonNull TextView ptrDialogBigTv, @NonNull TextView ptrDialogSmallTv,
      @NonNull Button primaryPtrDialogButton, @NonNull Button secondaryPtrDialogButton) {
    this.rootView = rootView;
    this.ptrDialogImg = ptrDialogImg;
    this.ptrDialogBigTv = ptrDialogBigTv;
    this.ptrDialogSmallTv = ptrDialogSmallTv;
    this.primaryPtrDialogButton = primaryPtrDialogButton;
    this.secondaryPtrDialogButton = secondaryPtrDialogButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the root's layout_width and layout_height from the XML are not turned into
   * LayoutParams.
   */
  @NonNull
  public static PtrDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // The dialog sets the root as its content view, so it is inflated without a parent.
    View rootView = inflater.inflate(R.layout.ptr_dialog, null, false);
    // Reassigned before each lookup, so after a break it holds the id that was not found, e.g.
    // ptrDialogSmallTv when the two views before it exist but it does not.
    int id;
    missingId: {
      id = R.id.ptrDialogImg;
      ImageView ptrDialogImg = ViewBindings.findChildViewById(rootView, id);
      if (ptrDialogImg == null) {
        break missingId;
      }

      id = R.id.ptrDialogBigTv;
      TextView ptrDialogBigTv = ViewBindings.findChildViewById(rootView, id);
      if (ptrDialogBigTv == null) {
        break missingId;
      }

      id = R.id.ptrDialogSmallTv;
      TextView ptrDialogSmallTv = ViewBindings.findChildViewById(rootView, id);
      if (ptrDialogSmallTv == null) {
        break missingId;
      }

      id = R.id.primaryPtrDialogButton;
      Button primaryPtrDialogButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryPtrDialogButton == null) {
        break missingId;
      }

      id = R.id.secondaryPtrDialogButton;
      Button secondaryPtrDialogButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryPtrDialogButton == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; another root type throws
      // ClassCastException here.
      return new PtrDialogBinding((LinearLayout) rootView, ptrDialogImg, ptrDialogBigTv,
          ptrDialogSmallTv, primaryPtrDialogButton, secondaryPtrDialogButton);
    }
    // getResourceName turns the int id into its "package:id/name" form, so the message names the
    // missing view readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
