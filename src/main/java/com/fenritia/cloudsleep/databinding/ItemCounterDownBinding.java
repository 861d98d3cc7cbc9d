package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Holds the root layout and the counterText view. getRoot returns the root layout.
 */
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
}
