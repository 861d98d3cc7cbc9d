/*
 * Binds the login agreement confirmation dialog. inflate inflates the layout without attaching and
 * adds it to the parent if asked. It then finds the content, cancel and confirm text views by id
 * and passes them to the private constructor in that order.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

/** View binding of dialog_login_agreement_confirm: the agreement's text with its links, cancel and confirm. */
public final class DialogLoginAgreementConfirmBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView tvContent;
    public final TextView tvCancel;
    public final TextView tvConfirm;

    /**
     * All three view arguments are TextViews, so a swapped order in inflate's call would compile
     * yet bind cancel and confirm to the wrong views.
     */
    private DialogLoginAgreementConfirmBinding(LinearLayout rootView, TextView tvContent, TextView tvCancel, TextView tvConfirm) {
        this.rootView = rootView;
        this.tvContent = tvContent;
        this.tvCancel = tvCancel;
        this.tvConfirm = tvConfirm;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogLoginAgreementConfirmBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_login_agreement_confirm, parent, false);
        // parent must not be null when attachToParent is true, or addView throws
        // NullPointerException.
        if (attachToParent) parent.addView(root);
        return new DialogLoginAgreementConfirmBinding((LinearLayout) root, root.findViewById(R.id.tvContent),
                root.findViewById(R.id.tvCancel), root.findViewById(R.id.tvConfirm));
    }
}
