package com.fenritia.cloudsleep.utils

import android.graphics.drawable.ColorDrawable
import android.view.View
import eightbitlab.com.blurview.BlurTarget
import eightbitlab.com.blurview.BlurView

/**
 * Turns [blurView] on over the content of [root] (or of the BlurTarget that holds it), tinted with
 * [overlayColor].
 */
fun setupBlurView(blurView: BlurView, root: View, overlayColor: Int) {
    var target: View? = root
    while (target != null && target !is BlurTarget) {
        target = target.parent as? View
    }
    val blurTarget = target as? BlurTarget ?: return
    blurView.setupWith(blurTarget).setBlurEnabled(true).setBlurRadius(20f)
    blurView.foreground = ColorDrawable(overlayColor)
}
