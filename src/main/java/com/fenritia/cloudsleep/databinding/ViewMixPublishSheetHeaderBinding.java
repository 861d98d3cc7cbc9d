/*
 * Binds a sheet header: a close ImageButton, a subtitle and a title under a LinearLayout root.
 * bind looks each one up by id in that order and returns the binding only if all three exist.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ViewMixPublishSheetHeaderBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final ImageButton closeButton;

  public final TextView subtitleText;

  public final TextView titleText;

  public ViewMixPublishSheetHeaderBinding(LinearLayout rootView, ImageButton closeButton,
      TextView subtitleText, TextView titleText) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  public static ViewMixPublishSheetHeaderBinding bind(View rootView) {
    int id;
    // Because id is assigned before each search, a break leaves it on the missing view, and
    // getResourceName below turns it into a readable name for the NullPointerException message.
    missingId: {
      id = 2131362048;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = 2131362885;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = 2131362886;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the root is not a LinearLayout.
      return new ViewMixPublishSheetHeaderBinding((LinearLayout) rootView, closeButton, subtitleText,
          titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @Override
  public View getRoot() {
    return rootView;
  }
}
