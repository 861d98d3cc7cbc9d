package com.fenritia.cloudsleep.utils;

import android.view.animation.DecelerateInterpolator;

/**
 * One shared decelerating interpolator, with factor 1.5, for reuse across animations.
 */
public abstract class InterpolatorHolder {
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1.5f);
}
