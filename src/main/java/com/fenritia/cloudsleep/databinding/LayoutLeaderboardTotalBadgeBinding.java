/*
 * Binds a badge made of a FrameLayout root with a background, a ShapeableImageView, a ring, an
 * icon frame, a shadow and an icon image. bind finds the six children by id in that order and
 * returns the binding only when all exist; otherwise it throws naming the first one missing.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;

public final class LayoutLeaderboardTotalBadgeBinding implements ViewBinding {
  public final FrameLayout rootView;

  public final View backgroundView;

  public final ShapeableImageView badgeImage;

  public final View ringView;

  public final FrameLayout iconFrame;

  public final View shadowView;

  public final ImageView iconImage;

  public LayoutLeaderboardTotalBadgeBinding(FrameLayout rootView, View backgroundView,
      ShapeableImageView badgeImage, View ringView, FrameLayout iconFrame, View shadowView,
      ImageView iconImage) {
    this.rootView = rootView;
    this.backgroundView = backgroundView;
    this.badgeImage = badgeImage;
    this.ringView = ringView;
    this.iconFrame = iconFrame;
    this.shadowView = shadowView;
    this.iconImage = iconImage;
  }

  public static LayoutLeaderboardTotalBadgeBinding bind(View rootView) {
    int id;
    // id is updated before each search, so after a break it names the view not found. For example,
    // a layout without the ring view fails on the third lookup, and the message names that id.
    missingId: {
      id = 2131361960;
      View backgroundView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundView == null) {
        break missingId;
      }

      id = 2131361961;
      ShapeableImageView badgeImage = ViewBindings.findChildViewById(rootView, id);
      if (badgeImage == null) {
        break missingId;
      }

      id = 2131361966;
      View ringView = ViewBindings.findChildViewById(rootView, id);
      if (ringView == null) {
        break missingId;
      }

      id = 2131361967;
      FrameLayout iconFrame = ViewBindings.findChildViewById(rootView, id);
      if (iconFrame == null) {
        break missingId;
      }

      id = 2131361968;
      View shadowView = ViewBindings.findChildViewById(rootView, id);
      if (shadowView == null) {
        break missingId;
      }

      id = 2131362111;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      // Reached only when all six lookups returned a view; a root that is not a FrameLayout throws
      // ClassCastException here.
      return new LayoutLeaderboardTotalBadgeBinding((FrameLayout) rootView, backgroundView,
          badgeImage, ringView, iconFrame, shadowView, iconImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @Override
  public View getRoot() {
    return rootView;
  }
}
