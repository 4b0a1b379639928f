/*
 * Gives typed access to fragment_rtmp's fullscreen button, offline text, VLC video layout and an
 * included loading section, all under a FrameLayout root. inflate builds the view tree and hands
 * it to bind, which looks up the four children in a fixed order and builds the binding only when
 * every one is found. The loading child is wrapped by DialogLoadingBinding, so callers reach its
 * views through iLoading rather than through a raw view.
 */
package com.obmerex.live2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmerex.live2.R;

import org.videolan.libvlc.util.VLCVideoLayout;

public final class FragmentRtmpBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnFullscreen;

  /**
   * Holds a nested binding for the included layout, not the plain view that bind finds.
   */
  @NonNull
  public final DialogLoadingBinding iLoading;

  @NonNull
  public final TextView tvOffline;

  @NonNull
  public final VLCVideoLayout videoLayout;

  private FragmentRtmpBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnFullscreen, @NonNull DialogLoadingBinding iLoading,
      @NonNull TextView tvOffline, @NonNull VLCVideoLayout videoLayout) {
    this.rootView = rootView;
    this.btnFullscreen = btnFullscreen;
    this.iLoading = iLoading;
    this.tvOffline = tvOffline;
    this.videoLayout = videoLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRtmpBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller must add the returned root to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRtmpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters here; attaching is done separately below, and
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_rtmp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRtmpBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.btn_fullscreen;
      ImageButton btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      // The included layout's root is fetched as a plain View and then wrapped; an exception
      // thrown by DialogLoadingBinding.bind propagates straight to the caller instead of reaching
      // the missing-id error below.
      id = R.id.iLoading;
      View iLoading = ViewBindings.findChildViewById(rootView, id);
      if (iLoading == null) {
        break missingId;
      }
      DialogLoadingBinding binding_iLoading = DialogLoadingBinding.bind(iLoading);

      id = R.id.tvOffline;
      TextView tvOffline = ViewBindings.findChildViewById(rootView, id);
      if (tvOffline == null) {
        break missingId;
      }

      id = R.id.video_layout;
      VLCVideoLayout videoLayout = ViewBindings.findChildViewById(rootView, id);
      if (videoLayout == null) {
        break missingId;
      }

      return new FragmentRtmpBinding((FrameLayout) rootView, btnFullscreen, binding_iLoading,
          tvOffline, videoLayout);
    }
    // Because id is overwritten before each lookup, it still holds the first absent one: if
    // btn_fullscreen and tvOffline were both missing, only btn_fullscreen is named in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
