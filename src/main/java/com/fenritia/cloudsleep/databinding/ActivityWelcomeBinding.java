package com.fenritia.cloudsleep.databinding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Only the root layout is bound, and getRoot returns it. No child views are held.
 */
public final class ActivityWelcomeBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;

    public ActivityWelcomeBinding(ConstraintLayout rootLayout) {
        this.rootLayout = rootLayout;
    }

    @Override
    public View getRoot() {
        return rootLayout;
    }
}
