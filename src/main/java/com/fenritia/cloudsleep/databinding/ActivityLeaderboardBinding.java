/*
 * Exposes the leaderboard screen's views on a FrameLayout root. These are a top bar, back and rule
 * texts, daily and total tabs with an indicator, the ranking list, a rule bubble with its close
 * text, and the current* rank, avatar, name, label and badge views. Both inflate overloads end in
 * bind, which casts the root and lets the constructor find every child once.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;

/**
 * View binding of activity_leaderboard (the listening-time leaderboard).
 */
public final class ActivityLeaderboardBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final LinearLayout topBar;
    public final TextView backButton;
    public final TextView ruleButton;
    public final TextView tabDaily;
    public final TextView tabTotal;
    public final View tabIndicator;
    public final RecyclerView leaderboardList;
    public final LinearLayout ruleBubble;
    public final TextView ruleBubbleClose;
    public final TextView currentRank;
    public final ImageView currentAvatar;
    public final TextView currentName;
    public final TextView currentRankLabel;
    public final View currentFanBadge;

    /**
     * Here bind passes only the root and the constructor does the lookups; each lookup searches
     * the whole tree, and an absent id leaves its field null.
     */
    private ActivityLeaderboardBinding(FrameLayout rootView) {
        this.rootView = rootView;
        topBar = rootView.findViewById(R.id.topBar);
        backButton = rootView.findViewById(R.id.backButton);
        ruleButton = rootView.findViewById(R.id.ruleButton);
        tabDaily = rootView.findViewById(R.id.tabDaily);
        tabTotal = rootView.findViewById(R.id.tabTotal);
        tabIndicator = rootView.findViewById(R.id.tabIndicator);
        leaderboardList = rootView.findViewById(R.id.leaderboardList);
        ruleBubble = rootView.findViewById(R.id.ruleBubble);
        ruleBubbleClose = rootView.findViewById(R.id.ruleBubbleClose);
        currentRank = rootView.findViewById(R.id.currentRank);
        currentAvatar = rootView.findViewById(R.id.currentAvatar);
        currentName = rootView.findViewById(R.id.currentName);
        currentRankLabel = rootView.findViewById(R.id.currentRankLabel);
        currentFanBadge = rootView.findViewById(R.id.currentFanBadge);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityLeaderboardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityLeaderboardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // parent supplies LayoutParams without attaching; the root is added only when
        // attachToParent is true, which needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_leaderboard, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityLeaderboardBinding bind(View root) {
        return new ActivityLeaderboardBinding((FrameLayout) root);
    }
}
