/*
 * Gives typed access to item_level3's three TextViews, for date, match and time, under a
 * LinearLayout root. inflate builds the view tree and hands it to bind, which looks each one up in
 * that order and stops at the first missing id with an exception naming it. A binding is only
 * constructed once all three are found.
 */
package com.obmerex.live2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmerex.live2.R;

public final class ItemLevel3Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvLevel3Date;

  @NonNull
  public final TextView tvLevel3Match;

  @NonNull
  public final TextView tvLevel3Time;

  private ItemLevel3Binding(@NonNull LinearLayout rootView, @NonNull TextView tvLevel3Date,
      @NonNull TextView tvLevel3Match, @NonNull TextView tvLevel3Time) {
    this.rootView = rootView;
    this.tvLevel3Date = tvLevel3Date;
    this.tvLevel3Match = tvLevel3Match;
    this.tvLevel3Time = tvLevel3Time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLevel3Binding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given and nothing is attached, so the caller owns placing the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLevel3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but false keeps layout parameters from the parent; addView below then
    // attaches, which fails on a null parent.
    View root = inflater.inflate(R.layout.item_level3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLevel3Binding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.tvLevel3Date;
      TextView tvLevel3Date = ViewBindings.findChildViewById(rootView, id);
      if (tvLevel3Date == null) {
        break missingId;
      }

      id = R.id.tvLevel3Match;
      TextView tvLevel3Match = ViewBindings.findChildViewById(rootView, id);
      if (tvLevel3Match == null) {
        break missingId;
      }

      id = R.id.tvLevel3Time;
      TextView tvLevel3Time = ViewBindings.findChildViewById(rootView, id);
      if (tvLevel3Time == null) {
        break missingId;
      }

      // The root view is cast to LinearLayout, so a layout whose root has another type throws
      // ClassCastException here.
      return new ItemLevel3Binding((LinearLayout) rootView, tvLevel3Date, tvLevel3Match,
          tvLevel3Time);
    }
    // id names the first failed lookup: if tvLevel3Match and tvLevel3Time are both absent but
    // tvLevel3Date exists, the message ends in com.obmerex.live2:id/tvLevel3Match.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
