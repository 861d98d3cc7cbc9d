/*
 * Binds the countdown item layout: inflate loads item_counter_down without attaching and adds it
 * to the parent only when asked, and bind pairs the root ConstraintLayout with its counterText
 * child.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

public final class ItemCounterDownBinding implements ViewBinding {
    public final TextView counterText;

    public final ConstraintLayout rootLayout;

    public ItemCounterDownBinding(ConstraintLayout rootLayout, TextView counterText) {
        this.rootLayout = rootLayout;
        this.counterText = counterText;
    }

    @Override
    public View getRoot() {
        return rootLayout;
    }

    public static ItemCounterDownBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_counter_down, parent, false);
        // Passing attachToParent true with a null parent throws here, so any caller passing true
        // must supply a parent.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ItemCounterDownBinding bind(View root) {
        // counterText comes straight from findViewById, so it is null when the layout lacks that
        // id.
        return new ItemCounterDownBinding((ConstraintLayout) root, root.findViewById(R.id.counterText));
    }
}
