/*
 * Groups the main screen's container, page, overlays and custom views on one FrameLayout root,
 * with the blur library's BlurTarget and BlurView among them. Both inflate overloads end in bind,
 * which casts the root; the private constructor then looks up every child once.
 */
package com.fenritia.cloudsleep.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import com.fenritia.cloudsleep.R;
import com.fenritia.cloudsleep.view.CustomAudioCollectionView;
import com.fenritia.cloudsleep.view.CustomBottomNavView;
import com.fenritia.cloudsleep.view.FloatingPlayStatusBar;
import com.fenritia.cloudsleep.view.WelcomeOverlayView;
import com.fenritia.cloudsleep.view.customaudiosettingview.CustomAudioSettingView;

import eightbitlab.com.blurview.BlurTarget;
import eightbitlab.com.blurview.BlurView;

/**
 * View binding of activity_main: the page (tab fragments) inside the blur target, the play bar,
 * the bottom tabs, the mix panel, the collect panel and the welcome overlay.
 */
public final class ActivityMainBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final FrameLayout mainContainer;
    public final BlurTarget blurTarget;
    public final FrameLayout page;
    public final View gradientOverlay;
    public final View tabOverlay;
    public final FloatingPlayStatusBar floatingView;
    public final BlurView blurView;
    public final CustomBottomNavView bottomNav;
    public final CustomAudioSettingView customAudioSettingView;
    public final CustomAudioCollectionView collectLayout;
    public final WelcomeOverlayView welcomeOverlayView;

    private ActivityMainBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // Lookups search the whole tree under the root. An id missing from the layout leaves its
        // field null, and a typed field throws ClassCastException if another class sits under its
        // id.
        this.mainContainer = rootView.findViewById(R.id.mainContainer);
        this.blurTarget = rootView.findViewById(R.id.blurTarget);
        this.page = rootView.findViewById(R.id.page);
        this.gradientOverlay = rootView.findViewById(R.id.gradientOverlay);
        this.tabOverlay = rootView.findViewById(R.id.tabOverlay);
        this.floatingView = rootView.findViewById(R.id.floatingView);
        this.blurView = rootView.findViewById(R.id.blurView);
        this.bottomNav = rootView.findViewById(R.id.bottomNav);
        this.customAudioSettingView = rootView.findViewById(R.id.customAudioSettingView);
        this.collectLayout = rootView.findViewById(R.id.collectLayout);
        this.welcomeOverlayView = rootView.findViewById(R.id.welcomeOverlayView);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // parent only supplies LayoutParams here; the root is added by hand when attachToParent is
        // true, which needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityMainBinding bind(View root) {
        return new ActivityMainBinding((FrameLayout) root);
    }
}
