/*
 * Gives typed access to item_level1's LinearLayout root, an inner LinearLayout and a TextView.
 * inflate creates the view tree and bind checks both children in order, so a binding that exists
 * always holds non-null views.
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

public final class ItemLevel1Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llLevel1;

  @NonNull
  public final TextView tvLevel1;

  private ItemLevel1Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout llLevel1,
      @NonNull TextView tvLevel1) {
    this.rootView = rootView;
    this.llLevel1 = llLevel1;
    this.tvLevel1 = tvLevel1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLevel1Binding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent; the caller adds the returned root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLevel1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; attaching happens below, and a null parent with
    // attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.item_level1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLevel1Binding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.llLevel1;
      LinearLayout llLevel1 = ViewBindings.findChildViewById(rootView, id);
      if (llLevel1 == null) {
        break missingId;
      }

      id = R.id.tvLevel1;
      TextView tvLevel1 = ViewBindings.findChildViewById(rootView, id);
      if (tvLevel1 == null) {
        break missingId;
      }

      // The root of item_level1 must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemLevel1Binding((LinearLayout) rootView, llLevel1, tvLevel1);
    }
    // With both children missing, llLevel1 is checked first, so the message reads "Missing
    // required view with ID: com.obmerex.live2:id/llLevel1".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
