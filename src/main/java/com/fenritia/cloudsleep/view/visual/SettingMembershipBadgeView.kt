/*
 * A fixed-size badge text view that paints its own layered background, text and border inside a
 * rounded rectangle, and sweeps a slanted highlight band across it. The lifetime flag picks one of
 * two palettes and widths, and a change to it rebuilds the gradients and relayouts. onSizeChanged
 * computes the bounds, the clip path and the gradients that onDraw then uses. A ValueAnimator
 * drives shimmerProgress from 0 to 1, which moves the highlight and pulses the glow alpha. The
 * animator runs only while the view is attached, aggregated-visible and window-visible and
 * animators are enabled; otherwise it is cancelled and the progress is reset.
 */
package com.fenritia.cloudsleep.view.visual

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.PathInterpolator
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.PI
import kotlin.math.sin

class SettingMembershipBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
) : AppCompatTextView(context, attrs) {
    /**
     * One Paint is reused for every layer, so each step in onDraw resets the shader, alpha, mask
     * filter or style that an earlier step changed.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Inset by one density unit at top and bottom; shared by the glow, the fills, the clip and the
     * border.
     */
    private val bounds = RectF()
    private val clipPath = Path()
    private val density = resources.displayMetrics.density
    private val blurFilter = BlurMaskFilter(8f * density, BlurMaskFilter.Blur.NORMAL)
    /**
     * A 16dp-wide band centred on x = 0 that is transparent at both ends; onDraw moves and rotates
     * the canvas so this fixed band sweeps across the badge.
     */
    private val highlightGradient = LinearGradient(
        -8f * density,
        0f,
        8f * density,
        0f,
        intArrayOf(
            0x00FFFFFF,
            0x4DFFF6D6,
            0x00FFFFFF,
        ),
        floatArrayOf(0f, 0.48f, 1f),
        Shader.TileMode.CLAMP,
    )
    private var shineGradient: LinearGradient? = null
    private var verticalGradient: LinearGradient? = null
    private var shimmerAnimator: ValueAnimator? = null
    private var shimmerProgress = 0f
    /**
     * Starts false, so no shimmer runs until the system reports that the view is visible.
     */
    private var aggregatedVisible = false

    /**
     * The width in onMeasure depends on this flag, so the setter requests layout as well as a
     * redraw.
     */
    var lifetime: Boolean = false
        set(value) {
            field = value
            setTextColor(if (value) 0xFF4B3411.toInt() else 0xFFFBE9BC.toInt())
            updateGradients()
            requestLayout()
            invalidate()
        }

    init {
        // A software layer is used so that the BlurMaskFilter glow in onDraw is rendered.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        background = null
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both specs are EXACTLY, so the parent cannot resize the badge; at density 2 it is 156 or
        // 152 px wide and 48 px high.
        val width = ((if (lifetime) 78f else 76f) * density).toInt()
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((24f * density).toInt(), MeasureSpec.EXACTLY),
        )
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // At density 2 and height 48, the bounds run from y = 2 to y = 46.
        bounds.set(0f, density, width.toFloat(), height.toFloat() - density)
        clipPath.reset()
        clipPath.addRoundRect(bounds, 11f * density, 11f * density, Path.Direction.CW)
        // Both gradients span the real width and height, so they are rebuilt once the size is
        // known.
        updateGradients()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        aggregatedVisible = isVisible
        updateShimmer()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateShimmer()
    }

    override fun onDetachedFromWindow() {
        shimmerAnimator?.cancel()
        shimmerAnimator = null
        shimmerProgress = 0f
        invalidate()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        paint.shader = null
        paint.color = if (lifetime) 0xFFFFE191.toInt() else 0xFFD3A052.toInt()
        // sin(PI * progress) is 0 at both ends of a cycle, so the pulse has no jump between
        // repeats; for example, non-lifetime gives 0.24 * 255 * 0.3 ≈ 18 at rest and 0.46 * 255 *
        // 0.3 ≈ 35 at progress 0.5.
        paint.alpha = ((0.24f + 0.22f * sin(PI.toFloat() * shimmerProgress)) * 255f * if (lifetime) 0.34f else 0.3f)
            .toInt()
        paint.maskFilter = blurFilter
        // The glow is drawn before clipping, so its blur can spread past the rounded rectangle.
        canvas.drawRoundRect(bounds, 11f * density, 11f * density, paint)
        paint.maskFilter = null
        paint.alpha = 255
        // The saved state holds the clip until restoreToCount at the end.
        val save = canvas.save()
        canvas.clipPath(clipPath)
        paint.shader = shineGradient
        canvas.drawRect(bounds, paint)
        paint.shader = null
        // Setting the color also sets the alpha to 0x09, which is why the alpha is reset to 255
        // before the vertical gradient.
        paint.color = 0x09FFFFFF
        canvas.drawRect(bounds, paint)
        paint.alpha = 255
        paint.shader = verticalGradient
        canvas.drawRect(bounds, paint)
        super.onDraw(canvas)
        val sweepSave = canvas.save()
        // x = -52dp + progress * 122dp + width / 2; for a 76dp badge the band starts at -14dp and
        // ends at 108dp, beyond both edges.
        canvas.translate(-52f * density + shimmerProgress * 122f * density + width / 2f, height / 2f)
        canvas.rotate(18f)
        paint.shader = highlightGradient
        canvas.drawRect(-8f * density, -15f * density, 8f * density, 15f * density, paint)
        canvas.restoreToCount(sweepSave)
        paint.shader = null
        // The stroke is centred on the same path as the clip, so only its inner half, about 1dp,
        // is visible.
        paint.color = if (lifetime) 0x9EFFEFB5.toInt() else 0x8AF5D491.toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f * density
        canvas.drawRoundRect(bounds, 11f * density, 11f * density, paint)
        // Restores the fill style for the next frame's glow.
        paint.style = Paint.Style.FILL
        canvas.restoreToCount(save)
    }

    private fun updateShimmer() {
        if (
            if (!isAttachedToWindow || !aggregatedVisible || windowVisibility != VISIBLE) {
                true
            } else {
                // The system's animation setting is consulted only while the view is actually visible.
                !ValueAnimator.areAnimatorsEnabled()
            }
        ) {
            shimmerAnimator?.cancel()
            shimmerAnimator = null
            shimmerProgress = 0f
            invalidate()
            return
        }
        // Prevents a second animator from starting when visibility callbacks repeat.
        if (shimmerAnimator != null) return
        shimmerAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            startDelay = 120L
            duration = 2200L
            repeatCount = ValueAnimator.INFINITE
            interpolator = PathInterpolator(0.42f, 0f, 0.58f, 1f)
            addUpdateListener {
                shimmerProgress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun updateGradients() {
        // Width 0 before layout, for example when the lifetime setter runs first, is raised to 1
        // so the gradient never has zero length.
        val width = if (width < 1) 1f else width.toFloat()
        shineGradient = LinearGradient(
            0f,
            0f,
            width,
            0f,
            if (lifetime) {
                intArrayOf(0xFFFFF1B6.toInt(), 0xFFF4D37D.toInt(), 0xFFD9A84D.toInt())
            } else {
                intArrayOf(0xFF4A3823.toInt(), 0xFFA87A3E.toInt(), 0xFF6F4B24.toInt())
            },
            floatArrayOf(0f, 0.48f, 1f),
            Shader.TileMode.CLAMP,
        )
        // At density 2 and height 48 this gives 46; before layout, -2 is raised to 4.
        val bottom = (height.toFloat() - density).coerceAtLeast(density * 2f)
        verticalGradient = LinearGradient(
            0f,
            density,
            0f,
            bottom,
            intArrayOf(0x38FFFFFF, 0x0FFFFFFF, 0x2E2D1A0A),
            floatArrayOf(0f, 0.42f, 1f),
            Shader.TileMode.CLAMP,
        )
    }
}
