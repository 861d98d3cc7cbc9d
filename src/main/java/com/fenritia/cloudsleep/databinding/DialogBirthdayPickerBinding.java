/*
 * Binds the birthday picker dialog. inflate creates the layout detached and attaches it to the
 * parent when asked. It then passes the root to the private constructor, which casts it and looks
 * up the three CustomWheelPicker wheels and the two buttons by id.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;
import com.fenritia.cloudsleep.view.CustomWheelPicker;

/** View binding of dialog_birthday_picker: the year, month and day wheels, cancel and confirm. */
public final class DialogBirthdayPickerBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final CustomWheelPicker yearPicker;
    public final CustomWheelPicker monthPicker;
    public final CustomWheelPicker dayPicker;
    public final TextView btnCancel;
    public final TextView tvConfirm;

    private DialogBirthdayPickerBinding(View root) {
        // The cast runs first, so a root that is not a LinearLayout fails with ClassCastException
        // before any lookup happens.
        this.rootView = (LinearLayout) root;
        this.yearPicker = root.findViewById(R.id.yearPicker);
        this.monthPicker = root.findViewById(R.id.monthPicker);
        this.dayPicker = root.findViewById(R.id.dayPicker);
        this.btnCancel = root.findViewById(R.id.btnCancel);
        this.tvConfirm = root.findViewById(R.id.tvConfirm);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogBirthdayPickerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_birthday_picker, parent, false);
        // Adds the view itself rather than inflating with attachToRoot true, so root stays the
        // layout's own root. parent must be non-null on this path.
        if (attachToParent) parent.addView(root);
        return new DialogBirthdayPickerBinding(root);
    }
}
