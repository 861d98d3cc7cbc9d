/*
 * toBitmap draws what lies behind a view into a quarter-size bitmap, and blurBitmap averages a
 * bitmap's pixels in place. blurBitmap reads all pixels into one array, blurs every row and then
 * every column with boxBlur, does this twice, and writes the pixels back once.
 */
package com.fenritia.cloudsleep.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import eightbitlab.com.blurview.BlurTarget
import eightbitlab.com.blurview.BlurView
import java.util.concurrent.CancellationException

/**
 * Blurs this mutable bitmap in place with [radius] pixels (a box blur, rows then columns, run
 * twice); stops with a CancellationException once [isActive] turns false.
 */
fun Bitmap.blurBitmap(radius: Int, isActive: () -> Boolean) {
    val w = width
    val h = height
    if (w == 0 || h == 0 || radius < 1) return
    val pixels = IntArray(w * h)
    getPixels(pixels, 0, w, 0, 0, w, h)
    // One scratch line long enough for a row or a column; boxBlur copies into it so that its
    // averages read the pixels as they were before this pass changed them.
    val line = IntArray(maxOf(w, h))
    repeat(2) {
        for (y in 0 until h) {
            if (!isActive()) throw CancellationException("blur cancelled")
            boxBlur(pixels, y * w, 1, w, radius, line)
        }
        for (x in 0 until w) {
            if (!isActive()) throw CancellationException("blur cancelled")
            boxBlur(pixels, x, w, h, radius, line)
        }
    }
    setPixels(pixels, 0, w, 0, 0, w, h)
}

/**
 * Near the ends the window is cut short, and n counts only the pixels inside it: radius 2 at i = 0
 * averages line[0..2] with n = 3. Integer division rounds each channel down.
 */
private fun boxBlur(pixels: IntArray, start: Int, step: Int, count: Int, radius: Int, line: IntArray) {
    for (i in 0 until count) line[i] = pixels[start + i * step]
    for (i in 0 until count) {
        var a = 0; var r = 0; var g = 0; var b = 0
        val from = maxOf(0, i - radius)
        val to = minOf(count - 1, i + radius)
        for (j in from..to) {
            val c = line[j]
            a += c ushr 24; r += c shr 16 and 0xff; g += c shr 8 and 0xff; b += c and 0xff
        }
        val n = to - from + 1
        pixels[start + i * step] = (a / n shl 24) or (r / n shl 16) or (g / n shl 8) or (b / n)
    }
}

/** What of [target] lies behind [blurView], drawn at a quarter of its size; null before layout. */
internal fun toBitmap(blurView: BlurView, target: BlurTarget): Bitmap? {
    if (blurView.width <= 0 || blurView.height <= 0 || target.width <= 0 || target.height <= 0) return null
    val own = IntArray(2).also(blurView::getLocationInWindow)
    val behind = IntArray(2).also((target as View)::getLocationInWindow)
    // The +1 keeps the whole view covered: a width of 402 gives 101 pixels, which span 404 when
    // scaled up by 4.
    val bitmap = Bitmap.createBitmap(blurView.width / 4 + 1, blurView.height / 4 + 1, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
        scale(0.25f, 0.25f)
        // Shifts the target by its offset from the view, so the view's top-left corner lands at
        // the bitmap's origin.
        translate((behind[0] - own[0]).toFloat(), (behind[1] - own[1]).toFloat())
    }.also(target::draw)
    return bitmap
}
