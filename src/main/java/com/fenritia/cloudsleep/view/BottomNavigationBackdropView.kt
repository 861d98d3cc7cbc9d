/*
 * Paints a blurred backdrop for a bottom navigation bar, tinted and faded to transparent towards
 * its top edge. onSizeChanged builds the fade gradient for the current height, and draw stacks
 * blur, tint and fade in one offscreen layer so that the fade masks both.
 */
package com.fenritia.cloudsleep.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet

import androidx.compose.runtime.internal.StabilityInferred

import com.fenritia.cloudsleep.R

import eightbitlab.com.blurview.BlurTarget
import eightbitlab.com.blurview.BlurView

@StabilityInferred(parameters = 0)
class BottomNavigationBackdropView(context: Context, attrs: AttributeSet?) : BlurView(context, attrs, 0) {
    private val tintPaint: Paint = Paint().apply { color = context.getColor(R.color.bottom_nav_glass_tint) }
    private val fadePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }

    var blurTarget: BlurTarget? = null

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // A container normally skips its own draw. Without this line, the overridden draw, with
        // its tint and fade, would not run.
        setWillNotDraw(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StatusBarStyler.applyWindowStyle(this)
        }
    }

    override fun draw(canvas: Canvas) {
        if (width == 0 || height == 0) return
        // The layer limits DST_IN to this view's blur and tint, so what the parent drew beneath is
        // left untouched.
        val layerId = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.draw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), tintPaint)
        // DST_IN with the vertical gradient fades the blurred layer out towards the top.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fadePaint)
        canvas.restoreToCount(layerId)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (h > 0) {
            // Alpha is 0 at the top, 0x28 (40 of 255) at 22% and full from 72% down. For h = 100,
            // the bar is clear at y 0 and opaque from y 72.
            val fade = intArrayOf(0x00000000, 0x28FFFFFF, 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt())
            val stops = floatArrayOf(0f, 0.22f, 0.72f, 1f)
            fadePaint.shader = LinearGradient(
                0f,
                0f,
                0f,
                h.toFloat(),
                fade,
                stops,
                Shader.TileMode.CLAMP
            )
        }
    }
}
