/*
 * Exposes the name editor's field, its count text, and the back and save texts. inflate builds the
 * layout with no parent, and the constructor casts the root and looks up the rest once.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

/** View binding of activity_edit_name: the name field, its count, back and save. */
public final class ActivityEditNameBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final LinearLayout llContent;
    public final TextView ivBack;
    public final TextView tvSave;
    public final EditText etName;
    public final TextView tvCount;

    private ActivityEditNameBinding(View root) {
        this.rootView = (LinearLayout) root;
        // llContent is the root view itself, not a child found by id, so it and getRoot() return
        // the same object.
        this.llContent = (LinearLayout) root;
        this.ivBack = root.findViewById(R.id.ivBack);
        this.tvSave = root.findViewById(R.id.tvSave);
        this.etName = root.findViewById(R.id.etName);
        this.tvCount = root.findViewById(R.id.tvCount);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityEditNameBinding inflate(LayoutInflater inflater) {
        return new ActivityEditNameBinding(inflater.inflate(R.layout.activity_edit_name, null, false));
    }
}
