/*
 * Inflates one recipe row of a mix detail list and exposes its icon, name, frequency, volume text
 * and volume view. inflate builds the view tree, adds it to the parent if asked, then fills the
 * mutable fields by id; the final fields come from the constructor.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

import com.fenritia.cloudsleep.mixsquare.ui.detail.MixSquareRecipeVolumeView;

public final class ItemMixSquareDetailRecipeBinding implements ViewBinding {
  public final LinearLayout rootView;

  public final ImageView drawableIcon;

  /** This version's row (item_mix_square_detail_recipe), found by {@link #inflate}. */
  public ImageView recipeIcon;
  public TextView recipeName, recipeFrequency, recipeVolumeText;
  public MixSquareRecipeVolumeView recipeVolume;

  /**
   * Inflating against the parent with attachToRoot false still gives the root LayoutParams from
   * the parent. Adding the root by hand when attach is true needs a non-null parent, or addView
   * throws NullPointerException.
   */
  public static ItemMixSquareDetailRecipeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
    View root = inflater.inflate(R.layout.item_mix_square_detail_recipe, parent, false);
    if (attach) parent.addView(root);
    ItemMixSquareDetailRecipeBinding b = new ItemMixSquareDetailRecipeBinding((LinearLayout) root,
        root.findViewById(R.id.recipeIcon), root.findViewById(R.id.recipeName), null, null,
        root.findViewById(R.id.recipeVolume));
    // recipeIcon is the same ImageView the constructor stored in drawableIcon, so both fields
    // reach one view.
    b.recipeIcon = b.drawableIcon;
    b.recipeName = root.findViewById(R.id.recipeName);
    b.recipeFrequency = root.findViewById(R.id.recipeFrequency);
    b.recipeVolumeText = root.findViewById(R.id.recipeVolumeText);
    b.recipeVolume = root.findViewById(R.id.recipeVolume);
    return b;
  }

  public ItemMixSquareDetailRecipeBinding(LinearLayout rootView, ImageView drawableIcon,
      TextView titleText, TextView headLabel, TextView headValue,
      MixSquareRecipeVolumeView recipeVolumeView) {
    this.rootView = rootView;
    this.drawableIcon = drawableIcon;
  }

  @Override
  public View getRoot() {
    return rootView;
  }
}
