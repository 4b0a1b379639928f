/*
 * Keeps typed references to the views of the activity_link_devices layout so callers avoid
 * findViewById. inflate builds the tree, adds it to the parent when asked, and passes the root to
 * bind. bind looks up the button, the edit text and the input layout by id and fails fast, naming
 * the first id that is missing. getRoot gives back the root LinearLayout for the caller to
 * display.
 */
package com.obmerex.live2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obmerex.live2.R;

/**
 * View references for activity_link_devices. The root is a LinearLayout with the code field and the
 * link button.
 */
public final class ActivityLinkDevicesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnLinkDevice;

  @NonNull
  public final TextInputEditText etSecret;

  @NonNull
  public final TextInputLayout tilSecret;

  /**
   * Private, so instances come only from bind after all three children were found; no field can
   * hold null.
   */
  private ActivityLinkDevicesBinding(@NonNull LinearLayout rootView, @NonNull Button btnLinkDevice,
      @NonNull TextInputEditText etSecret, @NonNull TextInputLayout tilSecret) {
    this.rootView = rootView;
    this.btnLinkDevice = btnLinkDevice;
    this.etSecret = etSecret;
    this.tilSecret = tilSecret;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLinkDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_* attributes on the XML root get no layout params generated for
    // them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLinkDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, because inflating with true returns the parent instead of
    // the layout root, and bind would then cast and search the parent; the root is added by hand
    // below instead.
    View root = inflater.inflate(R.layout.activity_link_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLinkDevicesBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      // Checked in field order. The first absent one is the one named in the error.
      id = R.id.btnLinkDevice;
      // findChildViewById searches the subtrees of rootView's children, so an id carried by
      // rootView itself is not matched.
      Button btnLinkDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnLinkDevice == null) {
        break missingId;
      }

      id = R.id.etSecret;
      TextInputEditText etSecret = ViewBindings.findChildViewById(rootView, id);
      if (etSecret == null) {
        break missingId;
      }

      id = R.id.tilSecret;
      TextInputLayout tilSecret = ViewBindings.findChildViewById(rootView, id);
      if (tilSecret == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose root is another type throws
      // ClassCastException here.
      return new ActivityLinkDevicesBinding((LinearLayout) rootView, btnLinkDevice, etSecret,
          tilSecret);
    }
    // Example: with etSecret absent, id still holds R.id.etSecret, and getResourceName gives it in
    // package:type/entry form, so the message ends in com.obmerex.live2:id/etSecret.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
