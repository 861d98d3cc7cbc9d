package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.mixsquare.ui.detail.MixSquareRecipeVolumeView;

/**
 * Binding for one recipe row on the detail screen. rootView and drawableIcon are the only fields
 * it exposes.
 */
public final class ItemMixSquareDetailRecipeBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final ImageView drawableIcon;

  public ItemMixSquareDetailRecipeBinding(LinearLayout rootView, ImageView drawableIcon,
      TextView titleText, TextView headLabel, TextView headValue,
      MixSquareRecipeVolumeView recipeVolumeView) {
    this.rootView = rootView;
    this.drawableIcon = drawableIcon;
  }

  /**
   * Returns the LinearLayout root passed to the constructor.
   */
  @Override
  public View getRoot() {
    return rootView;
  }
}
