package com.fenritia.cloudsleep.view.visual

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

enum class NightSkyVariant(val top: Int, val bottom: Int) {
    MOON(Color.parseColor("#0B1530"), Color.parseColor("#1B2A4E")),
    NO_MOON(Color.parseColor("#03050D"), Color.parseColor("#0B1530")),
}

/** The mix home's background: a two-band night sky of its variant's colours; motion is a flag the host turns with its resume state. */
class NightSkyBackgroundView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var variant = NightSkyVariant.MOON
    private val paint = Paint()
    var motionEnabled = false
        private set

    fun setVariant(value: NightSkyVariant) {
        variant = value
        invalidate()
    }

    fun setMotionEnabled(enabled: Boolean) {
        motionEnabled = enabled
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = variant.top
        canvas.drawRect(0f, 0f, width.toFloat(), height / 2f, paint)
        paint.color = variant.bottom
        canvas.drawRect(0f, height / 2f, width.toFloat(), height.toFloat(), paint)
    }
}
