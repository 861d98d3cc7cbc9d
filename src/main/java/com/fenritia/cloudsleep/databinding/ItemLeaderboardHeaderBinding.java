/*
 * Implements ViewBinding without holding any view; getRoot always returns null.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

public final class ItemLeaderboardHeaderBinding implements ViewBinding {
  @Override
  public View getRoot() {
    return null;
  }
}
