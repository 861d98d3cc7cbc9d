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

    /** The empty state's text: the title, then the explanation under it. */
    fun message(title: String, text: String): String = "$title\n$text"

    /** A centred [message] on a rounded card of [heightDp]; [stroked] draws its border. */
    fun build(message: String, stroked: Boolean, heightDp: Int): android.view.View =
        createText(message, 14f, context.getColor(com.fenritia.cloudsleep.R.color.text_secondary), 0).apply {
            gravity = android.view.Gravity.CENTER
            minHeight = dp(heightDp)
            background = roundedBackground(0x14FFFFFF, 16f, if (stroked) 0x33FFFFFF else null)
            applyHorizontalInset(this, 16)
        }

    companion object {
        /** Full-width parameters for a child of [parent]. */
        fun layoutParams(parent: ViewGroup): ViewGroup.LayoutParams = when (parent) {
            is LinearLayout -> LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            else -> ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        fun wrapContentParams() = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }
}
