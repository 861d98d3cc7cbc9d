/*
 * Binds a small badge: a LinearLayout root holding an icon and a text. bind looks each child up by
 * id, then either returns a binding with both or throws naming the first one it could not find.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class LayoutLeaderboardFanBadgeBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final ImageView badgeIcon;

  public final TextView badgeText;

  public LayoutLeaderboardFanBadgeBinding(LinearLayout rootView, ImageView badgeIcon,
      TextView badgeText) {
    this.rootView = rootView;
    this.badgeIcon = badgeIcon;
    this.badgeText = badgeText;
  }

  public static LayoutLeaderboardFanBadgeBinding bind(View rootView) {
    int id;
    // Each lookup sets id before searching, so after a break id still holds the view that was
    // missing. For example, if the icon is found but the text is not, the exception names the
    // second id.
    missingId: {
      id = 2131362281;
      ImageView badgeIcon = ViewBindings.findChildViewById(rootView, id);
      if (badgeIcon == null) {
        break missingId;
      }

      id = 2131362282;
      TextView badgeText = ViewBindings.findChildViewById(rootView, id);
      if (badgeText == null) {
        break missingId;
      }

      // Casts the root to LinearLayout; a root of another type throws ClassCastException even when
      // both children exist.
      return new LayoutLeaderboardFanBadgeBinding((LinearLayout) rootView, badgeIcon, badgeText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @Override
  public View getRoot() {
    return rootView;
  }
}
