/*
 * Binds the add-widget dialog. inflate inflates the layout detached, adds it to the parent when
 * asked, and hands the root to the private constructor, which looks up the three child views by
 * id.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

/** View binding of dialog_add_widget: the widget preview, the add button and the enter button. */
public final class DialogAddWidgetBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final View ivAddWidget;
    public final FrameLayout flWidgetPreview;
    public final View tvEnterApp;

    private DialogAddWidgetBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // ivAddWidget and tvEnterApp are typed as plain View. Click listeners and visibility work
        // directly, but image or text methods need a cast.
        ivAddWidget = rootView.findViewById(R.id.ivAddWidget);
        flWidgetPreview = rootView.findViewById(R.id.flWidgetPreview);
        tvEnterApp = rootView.findViewById(R.id.tvEnterApp);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogAddWidgetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_add_widget, parent, false);
        // A null parent with attachToParent true throws NullPointerException here.
        if (attachToParent) parent.addView(root);
        return new DialogAddWidgetBinding((LinearLayout) root);
    }
}
