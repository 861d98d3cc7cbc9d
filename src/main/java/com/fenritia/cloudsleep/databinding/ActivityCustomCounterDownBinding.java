/*
 * Groups the custom countdown screen's views: two WheelView pickers and three text actions on a
 * LinearLayout root. inflate adds the root to parent only when asked, and then bind looks each
 * child up by id and passes it positionally to the constructor.
 */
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
 * View binding of activity_custom_counter_down: the hour and minute wheels, back, start and cancel.
 */
public final class ActivityCustomCounterDownBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView customCounterDownStart;
    public final TextView customCounterDownBack;
    public final WheelView customHourWheel;
    public final TextView customCounterDownCancel;
    public final WheelView customMinuteWheel;

    /**
     * Parameters are positional and several share the type TextView, so swapping two of them in
     * bind would compile but store the wrong view in a field.
     */
    private ActivityCustomCounterDownBinding(LinearLayout rootView, TextView customCounterDownStart,
                                             TextView customCounterDownBack, WheelView customHourWheel,
                                             TextView customCounterDownCancel, WheelView customMinuteWheel) {
        this.rootView = rootView;
        this.customCounterDownStart = customCounterDownStart;
        this.customCounterDownBack = customCounterDownBack;
        this.customHourWheel = customHourWheel;
        this.customCounterDownCancel = customCounterDownCancel;
        this.customMinuteWheel = customMinuteWheel;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityCustomCounterDownBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityCustomCounterDownBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching gives the root LayoutParams from that parent;
        // the root is added by hand only when attachToParent is true, which then needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.activity_custom_counter_down, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityCustomCounterDownBinding bind(View root) {
        // The argument order matches the constructor: start, back, hour wheel, cancel, minute
        // wheel.
        return new ActivityCustomCounterDownBinding((LinearLayout) root,
                root.findViewById(R.id.customCounterDownStart), root.findViewById(R.id.customCounterDownBack),
                root.findViewById(R.id.customHourWheel), root.findViewById(R.id.customCounterDownCancel),
                root.findViewById(R.id.customMinuteWheel));
    }
}
