/*
 * Holds the delete-account screen's views under a ConstraintLayout root. Unlike the other bindings
 * in this package, it has no inflate or bind method. The public constructor takes every view
 * already found, in a fixed order, and only stores it, so the caller decides how each view is
 * located.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * View binding of activity_delete_account, made by profile.inflateDeleteAccountBinding: the notice,
 * the reasons, the confirmation, the delete button, the loading layer and the success layer.
 */
public final class ActivityDeleteAccountBinding implements ViewBinding {
    /**
     * Only this root is reached through the ViewBinding contract; every other view is a public
     * field.
     */
    private final ConstraintLayout rootView;

    public final ImageView ivDeleteBack;
    public final LinearLayout llDeleteTitleBar;
    public final ImageView ivDeleteWarning;
    public final TextView tvDeleteAccount;
    public final LinearLayout llDeleteAccount;
    /**
     * Typed as plain View, so only View methods such as setVisibility can be used without a cast.
     */
    public final View vDeleteLoading;
    public final TextView tvDeleteNotice;
    public final LinearLayout llDeleteAgree;
    public final TextView tvDeleteTitle;
    public final ImageView ivReason1;
    public final ImageView ivReason2;
    public final ImageView ivReason3;
    public final ImageView ivReason4;
    /**
     * The reason entries are separate numbered fields, not a list, so adding a fifth reason needs
     * a new field and a new constructor parameter.
     */
    public final ConstraintLayout clReason1;
    public final ConstraintLayout clReason2;
    public final ConstraintLayout clReason3;
    public final ConstraintLayout clReason4;
    public final View vReasonDivider;
    public final LinearLayout llReasons;
    public final TextView tvReasonHint;
    public final LinearLayout llDeleteSuccess;
    public final View vDeleteSuccessMask;
    public final TextView tvDeleteSuccessConfirm;

    /**
     * The 24 parameters are positional and many share a type (ImageView, LinearLayout,
     * ConstraintLayout, TextView). A caller that swaps two of the same type still compiles but
     * wires the wrong view, and a null argument is stored as given.
     */
    public ActivityDeleteAccountBinding(
            ConstraintLayout rootView,
            ImageView ivDeleteBack,
            LinearLayout llDeleteTitleBar,
            ImageView ivDeleteWarning,
            TextView tvDeleteAccount,
            LinearLayout llDeleteAccount,
            View vDeleteLoading,
            TextView tvDeleteNotice,
            LinearLayout llDeleteAgree,
            TextView tvDeleteTitle,
            ImageView ivReason1,
            ImageView ivReason2,
            ImageView ivReason3,
            ImageView ivReason4,
            ConstraintLayout clReason1,
            ConstraintLayout clReason2,
            ConstraintLayout clReason3,
            ConstraintLayout clReason4,
            View vReasonDivider,
            LinearLayout llReasons,
            TextView tvReasonHint,
            LinearLayout llDeleteSuccess,
            View vDeleteSuccessMask,
            TextView tvDeleteSuccessConfirm) {
        // Fields are final and assigned once, so the binding keeps these views for its whole life;
        // a new layout instance needs a new binding.
        this.rootView = rootView;
        this.ivDeleteBack = ivDeleteBack;
        this.llDeleteTitleBar = llDeleteTitleBar;
        this.ivDeleteWarning = ivDeleteWarning;
        this.tvDeleteAccount = tvDeleteAccount;
        this.llDeleteAccount = llDeleteAccount;
        this.vDeleteLoading = vDeleteLoading;
        this.tvDeleteNotice = tvDeleteNotice;
        this.llDeleteAgree = llDeleteAgree;
        this.tvDeleteTitle = tvDeleteTitle;
        this.ivReason1 = ivReason1;
        this.ivReason2 = ivReason2;
        this.ivReason3 = ivReason3;
        this.ivReason4 = ivReason4;
        this.clReason1 = clReason1;
        this.clReason2 = clReason2;
        this.clReason3 = clReason3;
        this.clReason4 = clReason4;
        this.vReasonDivider = vReasonDivider;
        this.llReasons = llReasons;
        this.tvReasonHint = tvReasonHint;
        this.llDeleteSuccess = llDeleteSuccess;
        this.vDeleteSuccessMask = vDeleteSuccessMask;
        this.tvDeleteSuccessConfirm = tvDeleteSuccessConfirm;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
