/*
 * Wraps the countdown screen's LinearLayout root together with its list and back text. Both
 * inflate paths end in bind, which reads the two views by id and passes them to the constructor.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

/**
 * View binding of activity_counter_down: the list of countdown lengths and the back button.
 */
public final class ActivityCounterDownBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final RecyclerView counterDownList;
    public final TextView counterDownBack;

    private ActivityCounterDownBinding(LinearLayout rootView, RecyclerView counterDownList,
                                       TextView counterDownBack) {
        this.rootView = rootView;
        this.counterDownList = counterDownList;
        this.counterDownBack = counterDownBack;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityCounterDownBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityCounterDownBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // parent is passed only to build the root's LayoutParams; the view is added by hand below
        // when attachToParent is true, so parent must then be non-null.
        View root = inflater.inflate(R.layout.activity_counter_down, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityCounterDownBinding bind(View root) {
        // root must be a LinearLayout, or the cast throws.
        return new ActivityCounterDownBinding((LinearLayout) root,
                root.findViewById(R.id.counterDownList), root.findViewById(R.id.counterDownBack));
    }
}
