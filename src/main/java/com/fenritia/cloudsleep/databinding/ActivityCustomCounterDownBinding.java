package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;
import com.zyyoona7.wheel.WheelView;

/**
 * View binding of activity_custom_counter_down (the field names the code uses): d the hour wheel,
 * f the minute wheel, c back, b start, e cancel.
 */
public final class ActivityCustomCounterDownBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView b;
    public final TextView c;
    public final WheelView d;
    public final TextView e;
    public final WheelView f;

    private ActivityCustomCounterDownBinding(LinearLayout rootView, TextView b, TextView c, WheelView d,
                                             TextView e, WheelView f) {
        this.rootView = rootView;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityCustomCounterDownBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityCustomCounterDownBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_custom_counter_down, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityCustomCounterDownBinding bind(View root) {
        return new ActivityCustomCounterDownBinding((LinearLayout) root,
                root.findViewById(R.id.customCounterDownStart), root.findViewById(R.id.customCounterDownBack),
                root.findViewById(R.id.customHourWheel), root.findViewById(R.id.customCounterDownCancel),
                root.findViewById(R.id.customMinuteWheel));
    }
}
