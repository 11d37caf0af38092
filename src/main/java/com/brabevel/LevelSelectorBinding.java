/*
 * Inflates level_selector into a parent supplied by the caller and binds the recycler view and the
 * level view that it adds, keeping parent as the root.
 */
package com.brabevel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.viewbinding.ViewBindings;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brabevel.core.R;
import com.brabevel.core.map.views.level_selector.LevelView;

/**
 * Binds level_selector, which is merged into parent, so parent itself becomes the root.
 */
public final class LevelSelectorBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final RecyclerView levelSelectorRecyclerView;

  @NonNull
  public final LevelView levelView;

  private LevelSelectorBinding(@NonNull View rootView,
      @NonNull RecyclerView levelSelectorRecyclerView, @NonNull LevelView levelView) {
    this.rootView = rootView;
    this.levelSelectorRecyclerView = levelSelectorRecyclerView;
    this.levelView = levelView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LevelSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Attaches the inflated views to parent, so lookups search parent.
    inflater.inflate(R.layout.level_selector, parent);
    // id is set before each lookup, so a break leaves it naming the missing view. The lookups go
    // through all of parent's children, including any it held before, and the first id match in
    // child order wins.
    int id;
    missingId: {
      id = R.id.levelSelectorRecyclerView;
      RecyclerView levelSelectorRecyclerView = ViewBindings.findChildViewById(parent, id);
      if (levelSelectorRecyclerView == null) {
        break missingId;
      }

      id = R.id.levelView;
      LevelView levelView = ViewBindings.findChildViewById(parent, id);
      if (levelView == null) {
        break missingId;
      }

      // getRoot therefore hands back the caller's own ViewGroup, not a view this binding inflated.
      return new LevelSelectorBinding(parent, levelSelectorRecyclerView, levelView);
    }
    // The resource name comes from parent, since there is no inflated root to ask.
    String missingId = parent.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
