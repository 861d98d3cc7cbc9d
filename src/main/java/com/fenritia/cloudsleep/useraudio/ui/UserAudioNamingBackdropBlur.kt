/*
 * Blurs a sampled bitmap off the main thread, then shows it as the backdrop view's background
 * under a translucent dark layer, but only if the request is still current; otherwise the bitmap
 * is recycled.
 */
package com.fenritia.cloudsleep.useraudio.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import com.fenritia.cloudsleep.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun UserAudioNamingBackdrop.publishBlur(
    request: Int,
    sample: Bitmap,
    radiusPx: Int,
) {
    // The sample is kept only while it backs the published drawable.
    var retainSample = false
    try {
        withContext(Dispatchers.Default) {
            // The blur runs on the default dispatcher and gets a check of whether this coroutine
            // is still active.
            ToastUtils.blur(sample, radiusPx) { isActive }
        }
        // Checked after the blur, because a newer request may have started while it ran.
        if (isCurrentRequest(request)) {
            backdropView.background = LayerDrawable(
                arrayOf(
                    BitmapDrawable(backdropView.resources, sample).apply { isFilterBitmap = true },
                    ColorDrawable(0x7A010814),
                ),
            )
            retainSample = true
        }
    } finally {
        if (!retainSample) {
            // Reached when the request is stale, cancelled or failed.
            sample.recycle()
        }
    }
}
