/*
 * Binds the welcome screen, whose only bound view is the root ConstraintLayout; both inflate
 * overloads end in bind, and getRoot returns the stored root.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ActivityWelcomeBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;

    public ActivityWelcomeBinding(ConstraintLayout rootLayout) {
        this.rootLayout = rootLayout;
    }

    @Override
    public View getRoot() {
        return rootLayout;
    }

    public static ActivityWelcomeBinding inflate(LayoutInflater inflater) {
        // A null parent with attachToParent false keeps the root detached, so the addView branch
        // is never reached.
        return inflate(inflater, null, false);
    }

    public static ActivityWelcomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflation itself never attaches; when attachToParent is true the root is added
        // explicitly, which needs a non-null parent.
        View root = inflater.inflate(com.fenritia.cloudsleep.R.layout.activity_welcome, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityWelcomeBinding bind(View root) {
        return new ActivityWelcomeBinding((ConstraintLayout) root);
    }
}
