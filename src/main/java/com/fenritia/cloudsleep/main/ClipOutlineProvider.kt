package com.fenritia.cloudsleep.main

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Clips a scene's video to a rounded card while the carousel moves.
 */
class ClipOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        val radius = 16f * view.resources.displayMetrics.density
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
