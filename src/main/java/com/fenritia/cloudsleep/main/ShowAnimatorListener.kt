/*
 * Handles the end of a slide-in set: removes the view's entry from ViewSlideAnimator's active map,
 * then runs the optional callback; the cancel handler only clears the map entry.
 */
package com.fenritia.cloudsleep.main

import android.view.View

class ShowAnimatorListener(
    private val view: View,
    private val endAction: (() -> Unit)?
) : android.animation.AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: android.animation.Animator) {
        ViewSlideAnimator.activeAnimators.remove(view)

        endAction?.invoke()
    }

    override fun onAnimationCancel(animation: android.animation.Animator) {
        ViewSlideAnimator.activeAnimators.remove(view)
    }
}
