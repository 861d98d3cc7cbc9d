/*
 * Exposes the edit-profile screen's views on a FrameLayout root. Nickname, signature, city,
 * gender, birthday and job each have a LinearLayout and a TextView, alongside the avatar image,
 * the id text, back and the agreement text. inflate builds the layout with no parent, and the
 * constructor looks every view up once.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

/** View binding of activity_edit_profile: the avatar, the profile's rows and their texts, back and the agreement link. */
public final class ActivityEditProfileBinding implements ViewBinding {
    /**
     * rootView is public here, so it is reachable both as a field and through getRoot.
     */
    public final FrameLayout rootView;
    public final TextView backButton;
    public final LinearLayout contentContainer;
    public final ImageView avatarImage;
    public final TextView nicknameText;
    public final TextView signatureText;
    public final TextView idText;
    public final TextView cityText;
    public final TextView genderText;
    public final TextView birthdayText;
    public final TextView jobText;
    public final TextView agreementText;
    public final LinearLayout genderLayout;
    public final LinearLayout jobLayout;
    public final LinearLayout cityLayout;
    public final LinearLayout nicknameLayout;
    public final LinearLayout signatureLayout;
    public final LinearLayout birthdayLayout;

    private ActivityEditProfileBinding(View root) {
        // The root element must be a FrameLayout, or this cast throws.
        this.rootView = (FrameLayout) root;
        // Lookups search the whole tree under root. An id missing from the layout leaves its field
        // null, and a view of another class under a typed id throws ClassCastException.
        this.backButton = root.findViewById(R.id.backButton);
        this.contentContainer = root.findViewById(R.id.contentContainer);
        this.avatarImage = root.findViewById(R.id.avatarImage);
        this.nicknameText = root.findViewById(R.id.nicknameText);
        this.signatureText = root.findViewById(R.id.signatureText);
        this.idText = root.findViewById(R.id.idText);
        this.cityText = root.findViewById(R.id.cityText);
        this.genderText = root.findViewById(R.id.genderText);
        this.birthdayText = root.findViewById(R.id.birthdayText);
        this.jobText = root.findViewById(R.id.jobText);
        this.agreementText = root.findViewById(R.id.agreementText);
        this.genderLayout = root.findViewById(R.id.genderLayout);
        this.jobLayout = root.findViewById(R.id.jobLayout);
        this.cityLayout = root.findViewById(R.id.cityLayout);
        this.nicknameLayout = root.findViewById(R.id.nicknameLayout);
        this.signatureLayout = root.findViewById(R.id.signatureLayout);
        this.birthdayLayout = root.findViewById(R.id.birthdayLayout);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityEditProfileBinding inflate(LayoutInflater inflater) {
        return new ActivityEditProfileBinding(inflater.inflate(R.layout.activity_edit_profile, null, false));
    }
}
