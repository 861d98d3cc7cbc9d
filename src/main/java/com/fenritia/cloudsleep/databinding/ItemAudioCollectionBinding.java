/*
 * Binds an audio collection item: bind checks that the divider and icon children exist, then
 * returns a binding whose rootLayout and container are the same root ConstraintLayout.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemAudioCollectionBinding implements ViewBinding {
    public final View divider;

    public final ConstraintLayout container;
    public final ImageView icon;
    public final ConstraintLayout rootLayout;

    public ItemAudioCollectionBinding(ConstraintLayout rootLayout, View divider, ImageView icon, ConstraintLayout container) {
        this.rootLayout = rootLayout;
        this.divider = divider;
        this.icon = icon;
        this.container = container;
    }

    public static ItemAudioCollectionBinding bind(View root) {
        // id tracks the lookup in progress, so the error message below names whichever required
        // view was missing first.
        int id = 2131361891;
        View divider = ViewBindings.findChildViewById(root, 2131361891);
        if (divider != null) {
            id = 2131361893;
            ImageView icon = (ImageView) ViewBindings.findChildViewById(root, 2131361893);
            if (icon != null) {
                ConstraintLayout container = (ConstraintLayout)root;
                return new ItemAudioCollectionBinding(container, divider, icon, container);
            }
        }
        // Reached only if the divider or the icon is absent; getResourceName turns the failing id
        // into a readable name for the thrown NullPointerException.
        String str = root.getResources().getResourceName(id);
        StringBuilder sb = new StringBuilder();
        sb.append("Missing required view with ID: ");
        sb.append(str);
        throw new NullPointerException(sb.toString());
    }

    @Override
    public View getRoot() {
        return rootLayout;
    }
}
