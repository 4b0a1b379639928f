/*
 * Gives typed access to item_list_24hour's LinearLayout root and its single TextView. inflate
 * creates the tree, then bind looks up the TextView by id and builds the binding only if it is
 * found, otherwise throwing with the resource name.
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

public final class ItemList24hourBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvChannel;

  private ItemList24hourBinding(@NonNull LinearLayout rootView, @NonNull TextView tvChannel) {
    this.rootView = rootView;
    this.tvChannel = tvChannel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemList24hourBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is inflated with no parent and left detached for the caller to add.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemList24hourBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false borrows its layout parameters; attaching is done separately and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_list_24hour, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemList24hourBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.tvChannel;
      TextView tvChannel = ViewBindings.findChildViewById(rootView, id);
      if (tvChannel == null) {
        break missingId;
      }

      // The layout's root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemList24hourBinding((LinearLayout) rootView, tvChannel);
    }
    // Only tvChannel is checked, so a failure always reads "Missing required view with ID:
    // com.obmerex.live2:id/tvChannel".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
