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
 * View binding of activity_counter_down: b is the list of countdown lengths, c the back button
 * (the field names the code uses).
 */
public final class ActivityCounterDownBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final RecyclerView b;
    public final TextView c;

    private ActivityCounterDownBinding(LinearLayout rootView, RecyclerView b, TextView c) {
        this.rootView = rootView;
        this.b = b;
        this.c = c;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityCounterDownBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityCounterDownBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_counter_down, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityCounterDownBinding bind(View root) {
        return new ActivityCounterDownBinding((LinearLayout) root,
                root.findViewById(R.id.counterDownList), root.findViewById(R.id.counterDownBack));
    }
}
