/*
 * Wraps an inflated fragment_oven_player layout so callers reach its FrameLayout root and its
 * WebView child through typed fields instead of repeated lookups. Both inflate overloads end in
 * bind, which checks for the required child before any instance is built, so an existing binding
 * never holds a null view.
 */
package com.obmerex.live2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmerex.live2.R;

public final class FragmentOvenPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView webrtcWebview;

  private FragmentOvenPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull WebView webrtcWebview) {
    this.rootView = rootView;
    this.webrtcWebview = webrtcWebview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOvenPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOvenPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater take layout parameters from the parent without
    // attaching the view; attaching happens just below only when asked, and parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.fragment_oven_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOvenPlayerBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.webrtc_webview;
      WebView webrtcWebview = ViewBindings.findChildViewById(rootView, id);
      if (webrtcWebview == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root type fails here
      // with a ClassCastException.
      return new FragmentOvenPlayerBinding((FrameLayout) rootView, webrtcWebview);
    }
    // getResourceName gives the package:type/entry form, so the message ends in something like
    // com.obmerex.live2:id/webrtc_webview.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
