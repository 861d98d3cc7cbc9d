/*
 * Draws a looping backdrop of nine translucent bubbles that fade in one after another, drift on
 * looping paths, and pulse in size and opacity. Time is counted from when the view is attached.
 * Each frame, onDraw works out every bubble's state from the elapsed time alone and paints five
 * layers per bubble: glow, blurred rim, inner ring, highlight arc and two light dots. It reuses
 * three Paint objects, resetting their mask filter and stroke cap after each use, and then asks
 * for the next frame while the view stays attached and visible.
 */
package com.fenritia.cloudsleep.login

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.cos

class LoginBubbleView(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs, 0) {

    private val density = resources.displayMetrics.density
    /**
     * Sizes, drifts, blur and stroke widths in these entries are multiplied by density when drawn,
     * so they act as dp values. Positions are fractions of the view's width and height.
     */
    private val bubbles = listOf(
        Bubble(0.12f, 0.42f, 84f, 0.09f, 1.2f, 2.3f, 24f, 8f, 16f, 1f, 0.025f, 0.40f, 0.0f, 11f, 17f, 0.045f, 0.030f, 0.42f),
        Bubble(0.92f, 0.27f, 68f, 0.085f, 1.1f, 2.0f, 22f, 7f, 14f, 0.99f, 0.022f, 2.20f, 2.6f, 13f, 19f, 0.040f, 0.025f, 0.38f),
        Bubble(0.77f, 0.58f, 58f, 0.070f, 1.0f, 1.7f, 26f, 6f, 12f, 1.01f, 0.020f, 4.80f, 5.4f, 12f, 21f, 0.035f, 0.018f, 0.30f),
        Bubble(0.16f, 0.18f, 44f, 0.170f, 1.5f, 0.8f, 18f, 14f, 24f, 1.00f, 0.036f, 1.10f, 1.2f, 8f, 13f, 0.055f, 0.025f, 0.70f),
        Bubble(0.92f, 0.40f, 42f, 0.180f, 1.5f, 0.7f, 16f, 16f, 26f, 1.00f, 0.035f, 3.40f, 3.8f, 7f, 15f, 0.050f, 0.020f, 0.66f),
        Bubble(0.18f, 0.75f, 36f, 0.125f, 1.3f, 1.0f, 20f, 12f, 20f, 0.98f, 0.030f, 5.60f, 6.4f, 9f, 16f, 0.040f, 0.018f, 0.48f),
        Bubble(0.80f, 0.77f, 39f, 0.120f, 1.3f, 1.1f, 19f, 11f, 22f, 1.02f, 0.032f, 2.85f, 7.2f, 10f, 14f, 0.044f, 0.018f, 0.50f),
        Bubble(0.08f, 0.60f, 24f, 0.235f, 1.8f, 0.2f, 12f, 12f, 16f, 1.00f, 0.045f, 4.15f, 2.1f, 6f, 10f, 0.060f, 0.012f, 0.82f),
        Bubble(0.91f, 0.62f, 27f, 0.210f, 1.7f, 0.3f, 14f, 10f, 18f, 0.99f, 0.040f, 0.75f, 6.8f, 7f, 11f, 0.055f, 0.012f, 0.78f)
    )

    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reset on every attach, so detaching and reattaching restarts each bubble's delay and
     * fade-in.
     */
    private var startTimeMs = 0L

    init {
        // Draws in a software layer, which BlurMaskFilter needs in order to render on
        // hardware-accelerated windows. The bubbles are purely decorative, so accessibility
        // services skip the view.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startTimeMs = SystemClock.elapsedRealtime()
        postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Before layout the size is zero, and there is nothing to draw.
        if (width <= 0 || height <= 0) return

        val elapsed = (SystemClock.elapsedRealtime() - startTimeMs) / 1000f
        bubbles.forEach { bubble ->
            val localElapsed = elapsed - bubble.startDelay
            // Between -1.6 and 0 the bubble is still skipped, because the fade-in value computed
            // below is 0 there.
            if (localElapsed < -1.6f) return@forEach

            val lifeProgress = (localElapsed / 1.6f).coerceIn(0f, 1f)
            // Smoothstep over 1.6 s. For example, 0.8 s after the delay gives progress 0.5, so
            // appear = (3 - 1) * 0.25 = 0.5.
            val appear = (3f - 2f * lifeProgress) * lifeProgress * lifeProgress
            if (appear <= 0.001f) return@forEach

            // One full turn every orbitPeriod seconds, starting at the bubble's phase. The scale
            // and pulse angles follow their own periods, so the three motions drift out of step.
            val orbit = localElapsed / bubble.orbitPeriod * FULL_CIRCLE + bubble.phase
            val scaleAngle = bubble.phase * 1.37f + localElapsed / bubble.scalePeriod * FULL_CIRCLE
            val pulseAngle = bubble.phase * 0.83f + localElapsed / bubble.pulsePeriod * FULL_CIRCLE

            val driftX = bubble.driftX * density
            // A main swing of driftX px plus a slower component at 24%, so the horizontal offset
            // can reach 1.24 times driftX.
            val offsetX = driftX * sinF(bubble.phase * 2.1f + orbit * 0.43f) * 0.24f + sinF(orbit) * driftX
            val driftY = bubble.driftY * density
            val offsetY = driftY * sinF(orbit * 0.31f + bubble.phase) * 0.16f +
                cosF(bubble.phase * 0.7f + orbit * 0.82f) * driftY

            val scale = sinF(scaleAngle) * bubble.scaleAmplitude + bubble.scaleBase
            val radius = bubble.radius * density * scale
            // The drift offset is added after clamping, so it can push a bubble past the clamped
            // edge.
            val x = offsetX + clampPosition(bubble.baseX, radius, width.toFloat())
            val y = clampPosition(bubble.baseY, radius, height.toFloat()) + offsetY
            // The pulse is capped at 0.32 opacity and scaled by the fade-in.
            val alpha = ((sinF(pulseAngle) * bubble.pulseAmplitude + bubble.alpha) * appear).coerceIn(0f, 0.32f)

            glowPaint.color = argbWithAlpha(bubble.glowAlpha * alpha, 120, 218, 238)
            val blur = bubble.blurRadius * density
            // BlurMaskFilter rejects a radius that is not positive, so the radius has a floor of
            // 0.1.
            glowPaint.maskFilter = BlurMaskFilter(
                (blur * 1.2f).coerceAtLeast(0.1f),
                BlurMaskFilter.Blur.NORMAL
            )
            canvas.drawCircle(x, y, radius, glowPaint)
            glowPaint.maskFilter = null

            strokePaint.strokeWidth = (bubble.blurRadius * 0.18f + bubble.strokeWidth) * density
            strokePaint.color = argbWithAlpha(alpha, 198, 247, 255)
            strokePaint.maskFilter = BlurMaskFilter(
                (blur * 1.7f).coerceAtLeast(0.1f),
                BlurMaskFilter.Blur.NORMAL
            )
            canvas.drawCircle(x, y, radius, strokePaint)
            // Cleared so that the inner ring and arc drawn with this same paint stay sharp.
            strokePaint.maskFilter = null

            strokePaint.strokeWidth = (bubble.strokeWidth * 0.58f).coerceAtLeast(0.7f) * density
            strokePaint.color = argbWithAlpha(alpha * 0.20f, 255, 255, 255)
            canvas.drawCircle(x, y, radius * 0.73f, strokePaint)

            strokePaint.strokeWidth = (bubble.strokeWidth * 1.18f).coerceAtLeast(1.1f) * density
            strokePaint.strokeCap = Paint.Cap.ROUND
            val highlightAlpha = alpha * bubble.highlightAlpha
            strokePaint.color = argbWithAlpha(highlightAlpha, 255, 255, 255)
            val arcCenterX = x - radius * 0.18f
            val arcCenterY = y - radius * 0.14f
            val rimSize = radius * 0.48f
            // The sweep runs from 194.4° to 266.4°, clockwise from three o'clock. That places the
            // short arc on the upper left, around a centre shifted up and left.
            canvas.drawArc(
                RectF(
                    arcCenterX - rimSize,
                    arcCenterY - rimSize,
                    arcCenterX + rimSize,
                    arcCenterY + rimSize
                ),
                194.4f,
                72f,
                false,
                strokePaint
            )
            // Restored so the next bubble's rings are drawn with the default cap.
            strokePaint.strokeCap = Paint.Cap.BUTT

            // Values above 1 are clamped in argbWithAlpha.
            highlightPaint.color = argbWithAlpha(highlightAlpha * 1.35f, 255, 255, 255)
            canvas.drawCircle(
                x - radius * 0.320f,
                y - radius * 0.30f,
                radius * 0.105f,
                highlightPaint
            )
            highlightPaint.color = argbWithAlpha(highlightAlpha * 0.86f, 255, 255, 255)
            canvas.drawCircle(
                x - radius * 0.050f,
                y - radius * 0.42f,
                radius * 0.048f,
                highlightPaint
            )
        }

        // The loop stops once the view is detached or not visible.
        if (isAttachedToWindow && visibility == VISIBLE) {
            postInvalidateOnAnimation()
        }
    }

    // Maps a fractional position to pixels, keeping the bubble mostly within the bounds
    private fun clampPosition(fraction: Float, radius: Float, bounds: Float): Float {
        // Example at density 2, radius 100 px, bounds 1000: minEdge is 22 and overflow is 8. A
        // fraction of 0.92 stays at 920, while 0.99 is held at 986.
        val minEdge = max(6f * density, radius * 0.22f)
        val overflow = radius * 0.08f
        return min(bounds - minEdge + overflow, max(minEdge - overflow, fraction * bounds))
    }

    private fun argbWithAlpha(alpha: Float, red: Int, green: Int, blue: Int): Int {
        // Clamps to 0..1 and truncates. For example, 0.32 gives 81.
        val normalizedAlpha = (min(1f, max(0f, alpha)) * 255).toInt()
        return Color.argb(
            normalizedAlpha,
            red,
            green,
            blue
        )
    }

    private fun sinF(angle: Float): Float = sin(angle.toDouble()).toFloat()
    private fun cosF(angle: Float): Float = cos(angle.toDouble()).toFloat()

    companion object {
        private const val FULL_CIRCLE = (Math.PI * 2f).toFloat()
    }
}
