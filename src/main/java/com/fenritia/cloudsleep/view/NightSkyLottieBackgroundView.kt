/*
 * Shows a looping Lottie animation over a vertical night-sky gradient. init reads the animation
 * resource and a star count from XML attributes and sets endless restart looping. onSizeChanged
 * stretches the gradient over the height, and onDraw paints it before each animation frame.
 */
package com.fenritia.cloudsleep.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.ImageView

import androidx.compose.runtime.internal.StabilityInferred

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

import com.fenritia.cloudsleep.R

/**
 * Plays a looping Lottie animation over a night-sky gradient background.
 */
@StabilityInferred(parameters = 0)
open class NightSkyLottieBackgroundView(
    context: Context,
    attrs: AttributeSet?
) : LottieAnimationView(context, attrs) {
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var starCount: Int

    init {
        starCount = 12
        scaleType = ImageView.ScaleType.CENTER_CROP
        repeatMode = LottieDrawable.RESTART
        repeatCount = LottieDrawable.INFINITE
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        context.obtainStyledAttributes(attrs, R.styleable.NightSkyLottieBackgroundView, 0, 0).apply {
            // Index 0 is the animation resource id. A value of 0 means none was given, so
            // setAnimation below is skipped.
            val src = getResourceId(0, 0)
            starCount = getInt(1, 12)
            recycle()

            a(NightSkyLottieListener(this@NightSkyLottieBackgroundView))

            if (src != 0) {
                setAnimation(src)
            }
        }
    }

    final override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The gradient is rebuilt on every size change because its ends are fixed in pixels. For h
        // = 1000, the five colours sit at y 0, 240, 500, 720 and 1000.
        backgroundPaint.shader = LinearGradient(
            0f,
            0f,
            0f,
            h.toFloat(),
            intArrayOf(
                Color.parseColor("#02081A"),
                Color.parseColor("#071936"),
                Color.parseColor("#18386D"),
                Color.parseColor("#393176"),
                Color.parseColor("#03050D")
            ),
            floatArrayOf(0f, 0.24f, 0.50f, 0.72f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    final override fun onDraw(canvas: Canvas) {
        // Filling the gradient before calling super puts the animation on top. Making the method
        // final keeps subclasses from changing that order.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
        super.onDraw(canvas)
    }

}
