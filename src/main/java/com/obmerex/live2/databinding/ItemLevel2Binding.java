/*
 * Gives typed access to item_level2's LinearLayout root, its inner LinearLayout and its TextView.
 * The inflate overloads build the tree and pass it to bind, which finds each required child by id
 * before constructing the binding, so fields are never null once an instance exists.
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

public final class ItemLevel2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llLevel2;

  @NonNull
  public final TextView tvLevel2;

  private ItemLevel2Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout llLevel2,
      @NonNull TextView tvLevel2) {
    this.rootView = rootView;
    this.llLevel2 = llLevel2;
    this.tvLevel2 = tvLevel2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLevel2Binding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attaching, the returned root stays detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLevel2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching keeps its layout parameters; the explicit addView
    // below needs a non-null parent.
    View root = inflater.inflate(R.layout.item_level2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLevel2Binding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.llLevel2;
      LinearLayout llLevel2 = ViewBindings.findChildViewById(rootView, id);
      if (llLevel2 == null) {
        break missingId;
      }

      id = R.id.tvLevel2;
      TextView tvLevel2 = ViewBindings.findChildViewById(rootView, id);
      if (tvLevel2 == null) {
        break missingId;
      }

      // Assumes the layout's root is a LinearLayout; a different root type throws
      // ClassCastException here.
      return new ItemLevel2Binding((LinearLayout) rootView, llLevel2, tvLevel2);
    }
    // The lookups run llLevel2 then tvLevel2, so if both are absent the exception names
    // com.obmerex.live2:id/llLevel2, the first that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
