/*
 * Shared interpolators reused across animations; a factor of 2.0 gives a stronger ease-out and
 * overshoot than the default 1.0.
 */
package com.fenritia.cloudsleep.utils;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

public abstract class AnimationInterpolators {

    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(2.0f);

    public static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(2.0f);
}
