/*
 * Draws a pill-shaped play button with three layers. A translucent white fill shows playback
 * progress and is clipped to rounded ends. Over it sit a play or pause icon and the single-line
 * text, centred together as one block. While preparing, a rotating arc replaces the icon and keeps
 * requesting frames until preparing is cleared. Callers drive the view through preparing (or its
 * isPreparing alias), isPlaying or setPlaying, and progressFraction, and each of these triggers a
 * redraw.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

class MixSquarePublishPreviewView(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs, android.R.attr.textViewStyle) {
    var preparing: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    /**
     * Alias of preparing with the JVM names isPreparingNow and setPreparingNow, so its setter does
     * not clash with the setPreparing generated for preparing.
     */
    var isPreparing: Boolean
        @JvmName("isPreparingNow") get() = preparing
        @JvmName("setPreparingNow") set(value) { preparing = value }
    /**
     * The setter is named setPlayingNow on the JVM so it does not clash with setPlaying(Boolean).
     * Calling setPlaying directly swaps the icon without updating this field.
     */
    var isPlaying: Boolean = false
        @JvmName("setPlayingNow") set(value) {
            field = value
            setPlaying(value)
        }
    /**
     * White with a 0x57 alpha gives a translucent fill under the icon and text.
     */
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x57FFFFFF }
    private val clipPath = Path()
    private val bounds = RectF()
    /**
     * Clamped to 0..1, so 1.4 is stored as 1 and -0.2 as 0, and setting an equal value does not
     * redraw.
     */
    var progressFraction: Float = 0f
        set(value) {
            val clamped = value.coerceIn(0f, 1f)
            if (field == clamped) return
            field = clamped
            invalidate()
        }
    private var playIcon: Drawable? = null
    private val spinnerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = dpToPx(2).toFloat()
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Gap between the icon and the text in dp, converted with dpToPx at draw time.
     */
    private val margin = 6
    init {
        gravity = 17
        maxLines = 1
        // Loads the play icon up front so onDraw has an icon before isPlaying is ever set.
        setPlaying(false)
    }
    private fun dpToPx(dp: Int) = (resources.displayMetrics.density * dp).roundToInt()
    override fun onDraw(canvas: Canvas) {
        // The fill width scales with progressFraction: 0.25 on a 200px-wide view fills 50px, cut
        // to the pill shape by clipPath.
        if (progressFraction > 0f) {
            val save = canvas.save()
            canvas.clipPath(clipPath)
            canvas.drawRect(0f, 0f, width * progressFraction, height.toFloat(), progressPaint)
            canvas.restoreToCount(save)
        }
        val text = text ?: ""
        val paint = paint
        val textWidth = paint.measureText(text.toString())
        val playIconWidth = if (playIcon != null) playIcon!!.bounds.width().toFloat() else 0f
        val horizontalExtra = if (playIcon != null) dpToPx(margin).toFloat() else 0f
        // The icon, gap and text are measured as one block and centred horizontally, and the icon
        // goes at the block's left edge.
        val contentWidth = playIconWidth + horizontalExtra + textWidth
        val startX = (width - contentWidth) / 2f
        val contentBounds = RectF(startX, 0f, startX + contentWidth, height.toFloat())
        playIcon?.let {
            val playTop = ((height - it.bounds.height()) / 2f).roundToInt()
            val playLeft = contentBounds.left.roundToInt()
            // Only moves the icon; its size stays the 15dp square set in setPlaying.
            it.setBounds(playLeft, playTop, playLeft + it.bounds.width(), playTop + it.bounds.height())
            if (preparing) {
                // Rotating arc in place of the icon while preparing
                val inset = spinnerPaint.strokeWidth / 2f
                val l = playLeft + inset
                val t = playTop + inset
                val r = playLeft + it.bounds.width() - inset
                val b = playTop + it.bounds.height() - inset
                // One full turn per second: 250ms into a second, the arc starts at 90 degrees.
                val start = (SystemClock.uptimeMillis() % 1000L) * 360f / 1000f
                canvas.drawArc(l, t, r, b, start, 270f, false, spinnerPaint)
                // Schedules the next frame, so the spinner keeps animating only while preparing is
                // true.
                postInvalidateOnAnimation()
            } else {
                it.draw(canvas)
            }
        }
        val textSave = canvas.save()
        val iconWidth = (if (playIcon != null) playIcon!!.bounds.width().toFloat() else 0f)
        val textExtra = (if (playIcon != null) dpToPx(margin).toFloat() else 0f)
        // Moves the centred text right by half the icon-plus-gap width, to where the block puts it
        // after the icon. With a 15dp icon and a 6dp gap at density 2, the shift is (30+12)/2 =
        // 21px.
        canvas.translate((iconWidth + textExtra) / 2f, 0f)
        super.onDraw(canvas)
        canvas.restoreToCount(textSave)
    }
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        bounds.set(0f, 0f, w.toFloat(), h.toFloat())
        clipPath.reset()
        // A corner radius of half the height gives fully rounded ends. The path is rebuilt on
        // every size change because onDraw clips the progress fill to it.
        clipPath.addRoundRect(bounds, h / 2f, h / 2f, Path.Direction.CW)
    }
    fun setPlaying(playing: Boolean) {
        val playIconRes = if (playing) com.google.android.material.R.drawable.ic_pause_circle_vd_theme_24 else com.google.android.material.R.drawable.ic_play_arrow_vd_theme_24
        // Loads a fresh drawable on each call and fixes it to a 15dp square, which onDraw uses for
        // layout and for the spinner size.
        playIcon = ContextCompat.getDrawable(context, playIconRes)?.apply { setBounds(0, 0, dpToPx(15), dpToPx(15)) }
        invalidate()
    }
}
