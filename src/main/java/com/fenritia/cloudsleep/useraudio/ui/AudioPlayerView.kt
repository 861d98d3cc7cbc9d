/*
 * Draws four vertical bars whose heights follow a sine wave, driven by an endless linear animator
 * over one full cycle every 1200 ms. setAnimationEnabled starts or cancels that animator, and
 * detaching from the window cancels it too; onDraw redraws from the current phase.
 */
package com.fenritia.cloudsleep.useraudio.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.sin

/**
 * The upload entry's animated icon: four bars that rise and fall while animation is enabled and rest
 * at half height otherwise.
 */
class AudioPlayerView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCFFFFFF.toInt() }
    private var phase = 0f
    private val animator = ValueAnimator.ofFloat(0f, (2 * Math.PI).toFloat()).apply {
        duration = 1200
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { phase = it.animatedValue as Float; invalidate() }
    }

    fun setAnimationEnabled(enabled: Boolean) {
        if (enabled && !animator.isStarted) animator.start()
        if (!enabled) {
            animator.cancel()
            phase = 0f
            invalidate()
        }
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val bar = width / 11f
        val maxHeight = height * 0.5f
        for (i in 0 until 4) {
            // While running, a bar's level ranges from 0.3 to 1.0 of half the view height, and
            // each bar is 1.3 radians behind the previous one; for example, a sine of 0 gives 0.3
            // + 0.7 * 0.5 = 0.65.
            val level = if (animator.isRunning) 0.3f + 0.7f * (0.5f + 0.5f * sin(phase + i * 1.3f)) else 0.5f
            // Bars are one eleventh of the width wide with gaps one bar wide, so four bars and
            // three gaps span 7 bars centred on the middle: the first left edge is width/2 - 3.5
            // bars and the last right edge is width/2 + 3.5 bars.
            val left = width / 2f - 3.5f * bar + i * 2 * bar
            val h = maxHeight * level
            canvas.drawRect(left, (height - h) / 2f, left + bar, (height + h) / 2f, paint)
        }
    }
}
