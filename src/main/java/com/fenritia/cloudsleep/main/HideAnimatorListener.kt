/*
 * Handles the end of a slide-out set: hides the view as INVISIBLE, which keeps its layout space,
 * removes its entry from ViewSlideAnimator's active map, then runs the optional callback.
 */
package com.fenritia.cloudsleep.main

import android.view.View

class HideAnimatorListener(
    private val view: View,
    private val endAction: (() -> Unit)?
) : android.animation.AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: android.animation.Animator) {
        view.visibility = View.INVISIBLE

        ViewSlideAnimator.activeAnimators.remove(view)

        endAction?.invoke()
    }


    override fun onAnimationCancel(animation: android.animation.Animator) {
        ViewSlideAnimator.activeAnimators.remove(view)
    }
}
