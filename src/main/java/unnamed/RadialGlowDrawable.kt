/*
 * Draws a circular glow centred in its bounds. The colour stays solid out to 20% of the radius,
 * then fades to transparent at the edge. The gradient shader is cached between draws and cleared
 * whenever the bounds change. Alpha and colour filter go through the shared paint.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

class RadialGlowDrawable(private val color: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var shader: RadialGradient? = null
    private var cachedWidth = 0
    private var cachedHeight = 0

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        if (bounds.isEmpty) return

        val center = bounds.centerX().toFloat()
        val centerY = bounds.centerY().toFloat()
        // For example, bounds of 200×100 give a radius of 50 × 0.8 = 40 pixels.
        val radius = (minOf(bounds.width(), bounds.height()) / 2f) * 0.8f

        // The shader is rebuilt only when the bounds change.
        if (shader == null || cachedWidth != bounds.width() || cachedHeight != bounds.height()) {
            // Gradient positions below the first stop are clamped to the solid colour, so with a
            // 40-pixel radius the circle is solid out to 8 pixels.
            val firstStop = 0.2f
            shader = RadialGradient(center, centerY, radius,
                intArrayOf(color, Color.TRANSPARENT), floatArrayOf(firstStop, 1.0f), Shader.TileMode.CLAMP)
            cachedWidth = bounds.width()
            cachedHeight = bounds.height()
        }

        paint.shader = shader
        canvas.drawCircle(center, centerY, radius, paint)
    }
    /**
     * The centre is baked into the shader, so clearing it here also handles bounds that move
     * without resizing, a case the size check in draw would miss.
     */
    override fun onBoundsChange(bounds: Rect) { shader = null }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    /**
     * Reported as translucent because the gradient fades to transparent at its edge.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
