package com.fenritia.cloudsleep.utils

import eightbitlab.com.blurview.BlurTarget
import eightbitlab.com.blurview.BlurView

/** Turns a BlurView on over a target and off again. */
object BlurViewUtils {
    fun setup(blurView: BlurView, target: BlurTarget, radius: Float) {
        blurView.setupWith(target).setBlurEnabled(true).setBlurRadius(radius)
    }

    fun release(blurView: BlurView) {
        blurView.setBlurEnabled(false)
    }
}
