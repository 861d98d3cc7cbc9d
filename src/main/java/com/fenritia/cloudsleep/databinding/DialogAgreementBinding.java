/*
 * Carries the agreement dialog's root and three text views. Unlike most bindings here it has no
 * inflate or lookup, so whoever creates it must find the views and pass them to the public
 * constructor.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

/**
 * View binding of dialog_agreement: the agreement text and the agree/disagree buttons.
 */
public final class DialogAgreementBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView tvContent;
    public final TextView tvAgree;
    public final TextView tvDisagree;

    public DialogAgreementBinding(LinearLayout rootView, TextView tvContent, TextView tvAgree, TextView tvDisagree) {
        this.rootView = rootView;
        this.tvContent = tvContent;
        this.tvAgree = tvAgree;
        this.tvDisagree = tvDisagree;
    }

    /**
     * Returns the root widened to View, although it is stored as a LinearLayout.
     */
    @Override
    public View getRoot() {
        return rootView;
    }
}
