package com.fenritia.cloudsleep.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import android.widget.Toast
import appcontext.AppContextHolder

/**
 * Short text toasts. The tree also names it util.ToastUtils, toast.ToastUtils, toast.ToastHelper and
 * archive.ToastHelper; those callers point here.
 */
object ToastUtils {

    /** Shows [message] with the application's context. */
    @JvmStatic
    fun show(message: String) {
        AppContextHolder.context?.let { show(it, message) }
    }

    @JvmStatic
    fun show(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showShort(message: String) = show(message)

    @JvmStatic
    fun showShort(context: Context?, message: String) {
        (context ?: AppContextHolder.context)?.let { show(it, message) }
    }

    @JvmStatic
    fun showToast(activity: Activity, message: String) = show(activity, message)

    /** Blurs [bitmap] in place (see blurBitmap). */
    @JvmStatic
    fun blur(bitmap: android.graphics.Bitmap, radius: Int, isActive: () -> Boolean) = bitmap.blurBitmap(radius, isActive)

    /** Sets [prefix] followed by each part's text on [view], each part coloured and clickable. */
    @JvmStatic
    fun setSpannableText(view: TextView, prefix: String, parts: List<SpannableHelper.HighlightPart>) {
        val text = SpannableStringBuilder(prefix)
        for (part in parts) {
            val start = text.length
            text.append(part.text)
            text.setSpan(HighlightClickableSpan(part, part.color), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        view.text = text
        view.movementMethod = LinkMovementMethod.getInstance()
        view.highlightColor = Color.TRANSPARENT
    }
}
