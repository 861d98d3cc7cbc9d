/*
 * Binds one slot of a leaderboard top section: a background, an avatar, a crown icon, a nested fan
 * badge, name, rank, score and value texts, a bottom divider and a badge frame. bind looks up all
 * ten children in a fixed order and hands the fan badge to LayoutLeaderboardFanBadgeBinding.bind.
 * It builds the binding only when every lookup succeeds; the first missing view ends the search
 * with a NullPointerException naming it.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;

public final class LayoutLeaderboardTopSlotBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final View backgroundView;

  public final ShapeableImageView avatarImage;

  public final ImageView crownIcon;

  public final LayoutLeaderboardFanBadgeBinding fanBadge;

  public final TextView nameText;

  public final TextView rankText;

  public final TextView scoreText;

  public final TextView valueText;

  public final View bottomDivider;

  public final FrameLayout badgeFrame;

  public LayoutLeaderboardTopSlotBinding(LinearLayout rootView, View backgroundView,
      ShapeableImageView avatarImage, ImageView crownIcon,
      LayoutLeaderboardFanBadgeBinding fanBadge, TextView nameText, TextView rankText,
      TextView scoreText, TextView valueText, View bottomDivider, FrameLayout badgeFrame) {
    this.rootView = rootView;
    this.backgroundView = backgroundView;
    this.avatarImage = avatarImage;
    this.crownIcon = crownIcon;
    this.fanBadge = fanBadge;
    this.nameText = nameText;
    this.rankText = rankText;
    this.scoreText = scoreText;
    this.valueText = valueText;
    this.bottomDivider = bottomDivider;
    this.badgeFrame = badgeFrame;
  }

  /**
   * Lookups run in the order written, and each one sets id before searching, so when two views are
   * missing only the earlier one in this sequence is reported.
   */
  public static LayoutLeaderboardTopSlotBinding bind(View rootView) {
    int id;
    missingId: {
      id = 2131361960;
      View backgroundView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundView == null) {
        break missingId;
      }

      id = 2131361961;
      ShapeableImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = 2131362111;
      ImageView crownIcon = ViewBindings.findChildViewById(rootView, id);
      if (crownIcon == null) {
        break missingId;
      }

      id = 2131362280;
      // Only the badge's container is found here; its inner views are checked next by the nested
      // bind.
      View fanBadge = ViewBindings.findChildViewById(rootView, id);
      if (fanBadge == null) {
        break missingId;
      }
      // This call throws its own NullPointerException naming the badge's missing child. That
      // happens before the name, rank, score, value, divider and frame lookups run, so a broken
      // badge hides any later missing view.
      LayoutLeaderboardFanBadgeBinding binding_fanBadge = LayoutLeaderboardFanBadgeBinding.bind(fanBadge);

      id = 2131362603;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = 2131362685;
      TextView rankText = ViewBindings.findChildViewById(rootView, id);
      if (rankText == null) {
        break missingId;
      }

      id = 2131362702;
      TextView scoreText = ViewBindings.findChildViewById(rootView, id);
      if (scoreText == null) {
        break missingId;
      }

      id = 2131362868;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      id = 2131363045;
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      id = 2131363050;
      FrameLayout badgeFrame = ViewBindings.findChildViewById(rootView, id);
      if (badgeFrame == null) {
        break missingId;
      }

      // Every argument is non-null here; the root must be a LinearLayout or the cast throws
      // ClassCastException.
      return new LayoutLeaderboardTopSlotBinding((LinearLayout) rootView, backgroundView,
          avatarImage, crownIcon, binding_fanBadge, nameText, rankText, scoreText, valueText,
          bottomDivider, badgeFrame);
    }
    // getResourceName turns the numeric id into its resource name for the message; it throws
    // Resources.NotFoundException if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @Override
  public View getRoot() {
    return rootView;
  }
}
