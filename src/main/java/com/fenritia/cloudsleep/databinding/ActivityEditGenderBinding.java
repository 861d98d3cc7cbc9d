/*
 * Exposes the gender editor's views: for each option, a row, a checked image, an unchecked image
 * and a label, plus back and done texts. inflate builds the layout with no parent, and the
 * constructor looks each view up once.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

/** View binding of activity_edit_gender: the two options with their checked marks, back and done. */
public final class ActivityEditGenderBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView ivBack;
    public final LinearLayout llFemale;
    public final LinearLayout llMale;
    public final TextView tvDone;
    public final ImageView ivFemaleChecked;
    public final ImageView ivFemaleUnchecked;
    public final ImageView ivMaleChecked;
    public final ImageView ivMaleUnchecked;
    public final TextView tvFemale;
    public final TextView tvMale;

    private ActivityEditGenderBinding(View root) {
        // The root element must be a LinearLayout, or this cast throws.
        this.rootView = (LinearLayout) root;
        this.ivBack = root.findViewById(R.id.ivBack);
        this.llFemale = root.findViewById(R.id.llFemale);
        this.llMale = root.findViewById(R.id.llMale);
        this.tvDone = root.findViewById(R.id.tvDone);
        // Selection state is not held here; the binding only exposes both images of each option
        // for callers to show or hide.
        this.ivFemaleChecked = root.findViewById(R.id.ivFemaleChecked);
        this.ivFemaleUnchecked = root.findViewById(R.id.ivFemaleUnchecked);
        this.ivMaleChecked = root.findViewById(R.id.ivMaleChecked);
        this.ivMaleUnchecked = root.findViewById(R.id.ivMaleUnchecked);
        this.tvFemale = root.findViewById(R.id.tvFemale);
        this.tvMale = root.findViewById(R.id.tvMale);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityEditGenderBinding inflate(LayoutInflater inflater) {
        return new ActivityEditGenderBinding(inflater.inflate(R.layout.activity_edit_gender, null, false));
    }
}
