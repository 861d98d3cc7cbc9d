/*
 * Binds a collection description item whose root is a ConstraintLayout holding one required
 * TextView, which bind looks up and stores as descriptionText.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemCollectionDescriptionBinding implements ViewBinding {
    public final TextView descriptionText;

    public final ConstraintLayout rootLayout;

    public ItemCollectionDescriptionBinding(ConstraintLayout rootLayout, TextView descriptionText) {
        this.rootLayout = rootLayout;
        this.descriptionText = descriptionText;
    }

    public static ItemCollectionDescriptionBinding bind(View root) {
        TextView descriptionText = (TextView) ViewBindings.findChildViewById(root, 2131361985);
        // On success the root is cast to ConstraintLayout, so a root of any other type throws
        // ClassCastException.
        if (descriptionText != null) return new ItemCollectionDescriptionBinding((ConstraintLayout)root, descriptionText);
        // A missing text view ends in a NullPointerException whose message carries the resource
        // name of the expected id.
        String str = root.getResources().getResourceName(2131361985);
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
