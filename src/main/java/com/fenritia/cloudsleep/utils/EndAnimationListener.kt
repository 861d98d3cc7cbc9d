/*
 * AnimatorListenerAdapter whose end callback, like the rest, does nothing.
 */
package com.fenritia.cloudsleep.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class EndAnimationListener : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
    }
}
