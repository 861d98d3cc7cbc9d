/*
 * Holds direct references to the community group screen's views so callers need not look them up.
 * inflate builds the layout with no parent and passes its root to the private constructor, which
 * finds every field once; getRoot hands that root back.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

/** View binding of activity_community_group: header and footer, the QR content and its states. */
public final class ActivityCommunityGroupBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final View header;
    public final View footer;
    public final View backButton;
    public final Button secondaryButton;
    public final Button saveButton;
    public final ImageView qrImage;
    public final TextView title;
    public final TextView description;
    public final View loadingState;
    public final View emptyState;
    public final View contentContainer;
    public final View qrProgress;
    public final View savingIndicator;

    private ActivityCommunityGroupBinding(LinearLayout root) {
        rootView = root;
        // Lookups search the whole tree under root, so ids may sit at any depth; an id missing
        // from the layout leaves its field null.
        header = root.findViewById(R.id.header);
        footer = root.findViewById(R.id.footer);
        backButton = root.findViewById(R.id.backButton);
        // Assigning to a typed field casts the found view, so a different widget class under this
        // id throws ClassCastException here.
        secondaryButton = root.findViewById(R.id.secondaryButton);
        saveButton = root.findViewById(R.id.saveButton);
        qrImage = root.findViewById(R.id.qrImage);
        title = root.findViewById(R.id.title);
        description = root.findViewById(R.id.description);
        loadingState = root.findViewById(R.id.loadingState);
        emptyState = root.findViewById(R.id.emptyState);
        contentContainer = root.findViewById(R.id.contentContainer);
        qrProgress = root.findViewById(R.id.qrProgress);
        savingIndicator = root.findViewById(R.id.savingIndicator);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityCommunityGroupBinding inflate(LayoutInflater inflater) {
        // The layout's root element must be a LinearLayout for this cast; with a null parent, the
        // root gets no LayoutParams from a container.
        return new ActivityCommunityGroupBinding((LinearLayout) inflater.inflate(R.layout.activity_community_group, null, false));
    }
}
