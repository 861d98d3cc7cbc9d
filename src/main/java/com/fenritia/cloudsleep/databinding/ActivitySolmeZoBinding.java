/*
 * Binds the bedtime reminder screen: back and confirm, the reminder switch, the hour and minute
 * wheels and seven weekday toggles. Both inflate overloads end in bind, which looks up each view
 * by id under the given root. bind then passes them all to the private constructor in a fixed
 * order. The one-argument inflate is the parent-less form, and the three-argument form can attach
 * the new root to a parent. bind can also wrap a root inflated elsewhere, provided it is a
 * LinearLayout holding these ids.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;
import com.zyyoona7.wheel.WheelView;

/**
 * View binding of activity_solme_zo (the bedtime reminder screen).
 */
public final class ActivitySolmeZoBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView btnBack;
    public final TextView btnConfirm;
    public final Switch switchReminder;
    public final WheelView hourWheel;
    public final WheelView minuteWheel;
    public final TextView btnMonday;
    public final TextView btnTuesday;
    public final TextView btnWednesday;
    public final TextView btnThursday;
    public final TextView btnFriday;
    public final TextView btnSaturday;
    public final TextView btnSunday;

    /**
     * Arguments are positional, and nine of them are TextViews. bind must pass the views in
     * exactly this order, because a swap would compile but wire the wrong day or button.
     */
    private ActivitySolmeZoBinding(LinearLayout rootView, TextView btnBack, TextView btnConfirm,
                                   Switch switchReminder, WheelView hourWheel, WheelView minuteWheel,
                                   TextView btnMonday, TextView btnTuesday, TextView btnWednesday,
                                   TextView btnThursday, TextView btnFriday, TextView btnSaturday,
                                   TextView btnSunday) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnConfirm = btnConfirm;
        this.switchReminder = switchReminder;
        this.hourWheel = hourWheel;
        this.minuteWheel = minuteWheel;
        this.btnMonday = btnMonday;
        this.btnTuesday = btnTuesday;
        this.btnWednesday = btnWednesday;
        this.btnThursday = btnThursday;
        this.btnFriday = btnFriday;
        this.btnSaturday = btnSaturday;
        this.btnSunday = btnSunday;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivitySolmeZoBinding inflate(LayoutInflater inflater) {
        // Delegates with no parent and no attaching, so the root gets no layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    public static ActivitySolmeZoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false even when attaching is asked for, then adds the root by
        // hand. That way the view passed to bind is the layout's own root, not the parent that
        // inflate returns when attachToRoot is true.
        View root = inflater.inflate(R.layout.activity_solme_zo, parent, false);
        // parent must be non-null when attachToParent is true, or addView throws
        // NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivitySolmeZoBinding bind(View root) {
        // The cast throws ClassCastException if root is not a LinearLayout. An id missing from the
        // layout yields a null field rather than an error.
        return new ActivitySolmeZoBinding((LinearLayout) root,
                root.findViewById(R.id.btnBack), root.findViewById(R.id.btnConfirm),
                root.findViewById(R.id.switchReminder), root.findViewById(R.id.hourWheel),
                root.findViewById(R.id.minuteWheel), root.findViewById(R.id.btnMonday),
                root.findViewById(R.id.btnTuesday), root.findViewById(R.id.btnWednesday),
                root.findViewById(R.id.btnThursday), root.findViewById(R.id.btnFriday),
                root.findViewById(R.id.btnSaturday), root.findViewById(R.id.btnSunday));
    }
}
