/*
 * Gives a BlurView a blurred background. A supplied fallback bitmap is used as is when there is
 * one. Otherwise the target is captured, blurred on a background dispatcher and applied. A capture
 * that never becomes the background is recycled.
 */
package com.fenritia.cloudsleep.utils

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.useraudio.selection.ItemUploader
import eightbitlab.com.blurview.BlurTarget
import eightbitlab.com.blurview.BlurView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

internal suspend fun applyBlurWithFallback(
    fallbackDrawableProvider: (() -> Bitmap?)?,
    blurView: BlurView,
    blurTarget: BlurTarget,
    radiusDp: Float,
    request: ItemUploader
) {
    var snapshot: Bitmap? = null
    var handedOff = false
    try {
        val fallbackSnapshot = fallbackDrawableProvider?.invoke()
        if (fallbackSnapshot != null) {
            blurView.background = BitmapDrawable(blurView.resources, fallbackSnapshot)
            return
        }
        val capture = toBitmap(blurView, blurTarget) ?: return
        snapshot = capture

        val density = blurView.resources.displayMetrics.density
        // The radius is clamped to 1..25. For example, 10dp at density 3 gives 30, which is
        // clamped to 25.
        val radius = (radiusDp * density).roundToInt().coerceIn(1, 25)
        // Blur off the main thread.
        withContext(Dispatchers.Default) {
            capture.blurBitmap(radius) { isActive }
        }
        // The capture is applied only if the view still carries this same request under the tag
        // and is attached, so results for a rebound or detached view are dropped.
        if (blurView.getTag(R.id.channel_icon_blur_binding_key) === request && blurView.isAttachedToWindow) {
            blurView.background = BitmapDrawable(blurView.resources, capture).apply {
                isFilterBitmap = true
            }
            handedOff = true
        }
    } catch (t: Exception) {
        // Cancellation is rethrown so the coroutine still stops. Other errors just leave the
        // background unchanged.
        if (t is CancellationException) throw t
    } finally {
        // Recycle the snapshot unless the background drawable now holds it.
        if (!handedOff) snapshot?.recycle()
    }
}
