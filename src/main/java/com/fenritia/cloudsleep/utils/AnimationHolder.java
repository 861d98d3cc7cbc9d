package com.fenritia.cloudsleep.utils;

import H0.u;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public final class AnimationHolder {

    public boolean running;

    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread posts it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final FastOutSlowInInterpolator interpolator = new FastOutSlowInInterpolator();
    public u listener;
    public ObjectAnimator animator;
}
