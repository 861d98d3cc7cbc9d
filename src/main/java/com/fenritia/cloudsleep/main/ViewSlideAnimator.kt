/*
 * Slides a view out of or back into its parent by moving and fading it at once, tracking one
 * running AnimatorSet per view in activeAnimators. Each call cancels the view's current set,
 * records the new one, then starts it.
 */
package com.fenritia.cloudsleep.main

import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator

object ViewSlideAnimator {

    val decelerateInterpolator = AccelerateDecelerateInterpolator()
    /**
     * Keyed by view; the listeners remove entries when a set ends or is cancelled.
     */
    val activeAnimators = mutableMapOf<View, android.animation.AnimatorSet>()

    fun slideOut(
        view: View,
        duration: Long,
        delay: Long,
        interpolator: TimeInterpolator = decelerateInterpolator,
        endAction: (() -> Unit)?
    ) {
        // 先取消当前的动画，然后再开始执行下一个动画
        activeAnimators[view]?.cancel()

        // The parent must be a ViewGroup; the target drops the view by the parent's height, e.g.
        // an 800 px parent moves it 800 px below its layout position.
        val translationYAnimator = ObjectAnimator.ofFloat(
            view,
            "translationY",
            view.translationY,
            (view.parent as ViewGroup).height.toFloat()
        )
        val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", view.alpha, 0f)

        val slideOutAnimation = android.animation.AnimatorSet().apply {
            playTogether(translationYAnimator, alphaAnimator)
            this.duration = duration
            this.interpolator = interpolator
            this.startDelay = delay

            addListener(
                HideAnimatorListener(
                    view,
                    endAction
                )
            )
        }

        // Recorded before start so the next slide call on this view can cancel it.
        activeAnimators[view] = slideOutAnimation

        slideOutAnimation.start()
    }

    fun slideIn(
        view: View,
        duration: Long,
        delay: Long,
        interpolator: TimeInterpolator = decelerateInterpolator,
        endAction: (() -> Unit)?
    ) {
        activeAnimators[view]?.cancel()

        // Set after cancelling because a cancelled slide-out's end handler makes the view
        // invisible.
        view.visibility = View.VISIBLE

        // Starting from the current values lets an interrupted slide-out reverse smoothly.
        val translationYAnimator = ObjectAnimator.ofFloat(
            view,
            "translationY",
            view.translationY,
            0f
        )
        val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", view.alpha, 1f)

        val slideInAnimation = android.animation.AnimatorSet().apply {
            playTogether(translationYAnimator, alphaAnimator)
            this.duration = duration
            this.interpolator = interpolator
            this.startDelay = delay
            addListener(ShowAnimatorListener(view, endAction))
        }

        activeAnimators[view] = slideInAnimation

        slideInAnimation.start()
    }
}
