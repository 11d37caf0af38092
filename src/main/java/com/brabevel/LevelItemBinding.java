/*
 * Inflates level_item and exposes its root both as getRoot and as levelView, since the layout is a
 * single LevelView.
 */
package com.brabevel;

import android.view.LayoutInflater;
import android.view.View;
import android.viewbinding.ViewBinding;

import androidx.annotation.NonNull;

import com.brabevel.core.R;
import com.brabevel.core.map.views.level_selector.LevelView;

/**
 * Binds level_item, whose root is the level view itself.
 */
public final class LevelItemBinding implements ViewBinding {
  @NonNull
  private final LevelView rootView;

  @NonNull
  public final LevelView levelView;

  private LevelItemBinding(@NonNull LevelView rootView) {
    // rootView and levelView are the same object, so either reference reaches the one view.
    this.rootView = rootView;
    this.levelView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * There is no lookup and no missing-view check; a layout root that is not a LevelView throws
   * ClassCastException in the cast.
   */
  @NonNull
  public static LevelItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated without a parent; the list gives the row its layout params when it is added.
    return new LevelItemBinding((LevelView) inflater.inflate(R.layout.level_item, null, false));
  }
}
