/*
 * Keeps the device sessions screen's views: a SmartRefreshLayout, the session RecyclerView, the
 * count and description texts, and the progress, empty and error views. inflate builds the layout
 * without a parent, and the private constructor casts its root and looks up each child once.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/** View binding of activity_device_sessions: the account's devices, their count, and the loading, empty and error states. */
public final class ActivityDeviceSessionsBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView backButton;
    public final TextView errorText;
    public final SmartRefreshLayout refreshLayout;
    public final RecyclerView sessionsRecyclerView;
    public final ProgressBar progressBar;
    public final LinearLayout emptyLayout;
    public final TextView countText;
    public final TextView descriptionText;

    private ActivityDeviceSessionsBinding(View root) {
        // The root element must be a LinearLayout, or this cast throws ClassCastException before
        // any lookup.
        this.rootView = (LinearLayout) root;
        // Each lookup searches the whole tree; an id the layout lacks leaves its field null.
        this.backButton = root.findViewById(R.id.backButton);
        this.errorText = root.findViewById(R.id.errorText);
        this.refreshLayout = root.findViewById(R.id.refreshLayout);
        this.sessionsRecyclerView = root.findViewById(R.id.sessionsRecyclerView);
        this.progressBar = root.findViewById(R.id.progressBar);
        this.emptyLayout = root.findViewById(R.id.emptyLayout);
        this.countText = root.findViewById(R.id.countText);
        this.descriptionText = root.findViewById(R.id.descriptionText);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityDeviceSessionsBinding inflate(LayoutInflater inflater) {
        return new ActivityDeviceSessionsBinding(inflater.inflate(R.layout.activity_device_sessions, null, false));
    }
}
