package com.fenritia.cloudsleep.sleepmonitor

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/** Small pieces of the sleep screens' UI, which they build in code. */
class EmptyStateFactory(private val context: Context) {
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    fun roundedBackground(color: Int, radius: Float, stroke: Int?) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius * context.resources.displayMetrics.density
        stroke?.let { setStroke(dp(1), it) }
    }

    /** A text of [sp] size; [style] is a Typeface style (1 bold). */
    fun createText(text: String, sp: Float, color: Int, style: Int) = TextView(context).apply {
        this.text = text
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTypeface(Typeface.DEFAULT, style)
    }

    fun applyHorizontalInset(view: android.view.View, dp: Int) {
        view.setPadding(dp(dp), view.paddingTop, dp(dp), view.paddingBottom)
    }

    companion object {
        fun wrapContentParams() = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }
}
