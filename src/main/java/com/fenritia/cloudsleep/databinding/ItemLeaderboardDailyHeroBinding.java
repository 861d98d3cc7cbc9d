/*
 * Wraps one LinearLayout passed to the constructor; getRoot returns that layout, and no child
 * views are looked up or stored.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

public final class ItemLeaderboardDailyHeroBinding implements ViewBinding {
  public final LinearLayout rootView;

  public ItemLeaderboardDailyHeroBinding(LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public View getRoot() {
    return rootView;
  }
}
