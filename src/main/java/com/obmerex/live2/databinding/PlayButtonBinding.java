/*
 * Gives typed access to the play_button layout's LinearLayout root and its ImageView. inflate
 * builds the view tree and passes it to bind, which finds the image by id and either builds the
 * binding or throws naming the missing id.
 */
package com.obmerex.live2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmerex.live2.R;

public final class PlayButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnPlay;

  private PlayButtonBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnPlay) {
    this.rootView = rootView;
    this.btnPlay = btnPlay;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching: the caller decides where the returned root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; addView below attaches, so parent cannot be null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.play_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayButtonBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.btn_play;
      ImageView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      // Casting assumes play_button's root is a LinearLayout; another root type throws
      // ClassCastException.
      return new PlayButtonBinding((LinearLayout) rootView, btnPlay);
    }
    // With btn_play absent, the message ends in com.obmerex.live2:id/btn_play, from
    // getResourceName's package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
