package com.fenritia.cloudsleep.sleepreport

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** A scroll view no taller than [maxHeightDp]. */
class ScrollContainer(
    private val fragment: SleepReportFragment,
    private val maxHeightDp: Int,
    context: Context,
) : ScrollView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(fragment.dp(maxHeightDp), MeasureSpec.AT_MOST))
    }
}

/** Lengths as the report writes them. */
object SleepReportFormatter {
    /** [millis] as "8秒", "2分5秒" or "7小时12分". */
    fun format(millis: Long): String {
        val seconds = (millis / 1000L).coerceAtLeast(0L)
        return when {
            seconds >= 3600 -> "${seconds / 3600}小时${seconds / 60 % 60}分"
            seconds >= 60 -> "${seconds / 60}分${seconds % 60}秒"
            else -> "${seconds}秒"
        }
    }
}

/** The report's views, which it builds in code. */
class SleepReportViewFactory(private val context: Context) {
    private fun dp(value: Float) = value * context.resources.displayMetrics.density

    fun textView(text: CharSequence, sp: Float, color: Int, bold: Boolean) = TextView(context).apply {
        this.text = text
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
    }

    /** A fill of [color] with corners of [radiusDp], and a 1dp border of [stroke] when given. */
    fun roundedDrawable(color: Int, radiusDp: Float, stroke: Int?) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radiusDp)
        stroke?.let { setStroke(dp(1f).toInt().coerceAtLeast(1), it) }
    }

    fun matchParams() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /** A cell with a small [label] over its [value]. */
    fun infoRow(label: String, value: String): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = dp(12f).toInt()
        setPadding(pad, 0, pad, 0)
        background = roundedDrawable(Color.argb(10, 255, 255, 255), 14f, null)
        addView(textView(label, 11f, Color.argb(150, 255, 255, 255), false))
        addView(textView(value, 14f, Color.argb(240, 255, 255, 255), true))
    }
}
