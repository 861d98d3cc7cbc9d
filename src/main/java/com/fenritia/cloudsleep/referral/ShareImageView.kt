/*
 * Shows an image clipped to rounded corners at a fixed portrait ratio: onMeasure sets the size,
 * onSizeChanged rebuilds the clip path, and onDraw applies it.
 */
package com.fenritia.cloudsleep.referral

import android.graphics.Canvas
import android.graphics.Path
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

/**
 * Share image preview with rounded corners, sized to a 3:4 portrait.
 */
class ShareImageView(
    activity: ReferralActivity,
    private val dimens: DensityHelper,
) : AppCompatImageView(activity) {

    private val clipPath = Path()

    override fun onDraw(canvas: Canvas) {
        val save = canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        // Restoring the saved count drops the clip for later drawing on this canvas.
        canvas.restoreToCount(save)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width is capped at 300 units; height follows at 4:3.
        val baseWidth = dimens.dp(300).coerceAtMost(resolveSize(dimens.dp(300), widthMeasureSpec))
        // Rounds to the nearest pixel: a baseWidth of 301 gives 401.33, plus 0.5, truncated to
        // 401.
        val height = (baseWidth * 4f / 3f + 0.5f).toInt()
        super.onMeasure(
            View.MeasureSpec.makeMeasureSpec(baseWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Reset so the new rounded rect replaces the old size's outline instead of adding to it.
        clipPath.reset()
        val radius = dimens.dp(16).toFloat()
        clipPath.addRoundRect(0f, 0f, w.toFloat(), h.toFloat(), radius, radius, Path.Direction.CW)
    }
}
