/*
 * Keeps the referral screen's views as fields that are looked up once, when the binding is built.
 * inflate is the only factory. It inflates the layout without a parent and hands the root, cast to
 * LinearLayout, to the private constructor, which fills every field by id. getRoot returns that
 * same root.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

/** View binding of activity_referral: the campaign's texts, the loading and error views and the enrol button. */
public final class ActivityReferralBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final View backButton;
    public final View loadingView;
    public final TextView summaryText;
    public final TextView codeText;
    public final TextView countText;
    public final TextView milestonesText;
    public final TextView errorText;
    public final Button enrollButton;
    public final Button shareButton;
    public final Button rewardsButton;
    public final Button inviteesButton;
    public final Button codeButton;

    private ActivityReferralBinding(LinearLayout root) {
        rootView = root;
        // findViewById returns null when the layout has no view with that id, so a field can be
        // null if layout and ids drift apart; nothing here checks for that.
        backButton = root.findViewById(R.id.backButton);
        loadingView = root.findViewById(R.id.loadingView);
        summaryText = root.findViewById(R.id.summaryText);
        codeText = root.findViewById(R.id.codeText);
        countText = root.findViewById(R.id.countText);
        milestonesText = root.findViewById(R.id.milestonesText);
        errorText = root.findViewById(R.id.errorText);
        enrollButton = root.findViewById(R.id.enrollButton);
        shareButton = root.findViewById(R.id.shareButton);
        rewardsButton = root.findViewById(R.id.rewardsButton);
        inviteesButton = root.findViewById(R.id.inviteesButton);
        codeButton = root.findViewById(R.id.codeButton);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityReferralBinding inflate(LayoutInflater inflater) {
        // A null parent means the root's layout params are not resolved against any container, and
        // attachToRoot false leaves it detached. If the layout's root is not a LinearLayout, the
        // cast throws ClassCastException.
        return new ActivityReferralBinding((LinearLayout) inflater.inflate(R.layout.activity_referral, null, false));
    }
}
