package com.fenritia.cloudsleep.useraudio.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.Window
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.function.Consumer

/**
 * The naming dialog's backdrop: a blurred copy of the screen behind it while blur is enabled (the
 * system's cross-window blur setting), the plain dark scrim otherwise. Each request bumps
 * [generation], so a blur finished for an older request is dropped.
 */
class UserAudioNamingBackdrop(
    private val activityWindow: Window,
    val dialogWindow: Window,
    val contentView: View,
    private val owner: LifecycleOwner,
) {
    var active = false
    var blurListener: Consumer<Boolean>? = null
    var generation = 0
    var blurJob: Job? = null
    val backdropView: View get() = contentView

    fun isCurrentRequest(request: Int) = active && request == generation

    fun setBlurEnabled(enabled: Boolean) {
        if (!active) return
        val request = ++generation
        blurJob?.cancel()
        blurJob = null
        contentView.setBackgroundColor(SCRIM)
        if (!enabled) return
        val screen = activityWindow.decorView
        if (screen.width <= 0 || screen.height <= 0) return
        // A quarter-size copy: cheaper to blur, and scaled up it blurs further.
        val sample = Bitmap.createBitmap(screen.width / 4 + 1, screen.height / 4 + 1, Bitmap.Config.ARGB_8888)
        Canvas(sample).apply { scale(0.25f, 0.25f) }.also(screen::draw)
        blurJob = owner.lifecycleScope.launch { publishBlur(request, sample, 6) }
    }

    companion object {
        const val SCRIM = 0x7a010814
    }
}
