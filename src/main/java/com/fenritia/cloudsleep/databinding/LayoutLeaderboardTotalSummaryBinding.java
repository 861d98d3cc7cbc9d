/*
 * Binds a leaderboard summary row: a nested fan badge plus caption, title and value texts under a
 * LinearLayout root. bind checks the badge first, then the three texts, and throws naming the
 * first view it cannot find.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class LayoutLeaderboardTotalSummaryBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final LayoutLeaderboardFanBadgeBinding fanBadge;

  public final TextView captionText;

  public final TextView titleText;

  public final TextView valueText;

  public LayoutLeaderboardTotalSummaryBinding(LinearLayout rootView,
      LayoutLeaderboardFanBadgeBinding fanBadge, TextView captionText, TextView titleText,
      TextView valueText) {
    this.rootView = rootView;
    this.fanBadge = fanBadge;
    this.captionText = captionText;
    this.titleText = titleText;
    this.valueText = valueText;
  }

  public static LayoutLeaderboardTotalSummaryBinding bind(View rootView) {
    int id;
    missingId: {
      id = 2131362280;
      // Once the container is found, LayoutLeaderboardFanBadgeBinding.bind checks its icon and
      // text and throws its own exception if either is absent. In that case the text lookups below
      // never run.
      View fanBadge = ViewBindings.findChildViewById(rootView, id);
      if (fanBadge == null) {
        break missingId;
      }
      LayoutLeaderboardFanBadgeBinding binding_fanBadge = LayoutLeaderboardFanBadgeBinding.bind(fanBadge);

      id = 2131362603;
      TextView captionText = ViewBindings.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      id = 2131362685;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = 2131362868;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      // All four views were found; the root cast to LinearLayout throws ClassCastException for any
      // other type.
      return new LayoutLeaderboardTotalSummaryBinding((LinearLayout) rootView, binding_fanBadge,
          captionText, titleText, valueText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @Override
  public View getRoot() {
    return rootView;
  }
}
