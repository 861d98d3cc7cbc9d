/*
 * Mutable state for one animation: a running flag, a main-thread Handler, an easing interpolator,
 * and slots for the current delayed task and animator.
 */
package com.fenritia.cloudsleep.utils;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import tasks.DelayedRunnable;

public final class AnimationHolder {

    public boolean running;

    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final FastOutSlowInInterpolator interpolator = new FastOutSlowInInterpolator();
    public DelayedRunnable timer;
    public ObjectAnimator animator;
}
