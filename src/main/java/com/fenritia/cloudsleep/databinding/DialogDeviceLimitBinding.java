/*
 * Binds the device-limit dialog: a RecyclerView for the account's devices, a summary, an
 * empty-state text and a cancel button. inflate inflates the layout detached and attaches it to
 * the parent when asked. It looks up the four views by id and passes them positionally to the
 * private constructor.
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

/** View binding of dialog_device_limit: the account's devices, the summary, the empty text and cancel. */
public final class DialogDeviceLimitBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final RecyclerView devicesList;
    public final TextView cancelButton;
    public final TextView summaryText;
    public final TextView emptyText;

    /**
     * Three parameters share the TextView type. The order used in inflate (cancel, summary, empty)
     * must match this signature exactly, or the views would be swapped without any error.
     */
    private DialogDeviceLimitBinding(LinearLayout rootView, RecyclerView devicesList, TextView cancelButton,
                                     TextView summaryText, TextView emptyText) {
        this.rootView = rootView;
        this.devicesList = devicesList;
        this.cancelButton = cancelButton;
        this.summaryText = summaryText;
        this.emptyText = emptyText;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogDeviceLimitBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_device_limit, parent, false);
        // Attaching by hand keeps the returned root as the inflated view. A null parent with
        // attachToParent true throws NullPointerException.
        if (attachToParent) parent.addView(root);
        return new DialogDeviceLimitBinding((LinearLayout) root, root.findViewById(R.id.devicesList),
                root.findViewById(R.id.cancelButton), root.findViewById(R.id.summaryText), root.findViewById(R.id.emptyText));
    }
}
