/*
 * Three custom views for the post detail screen: a play button, a wrapping row layout and a volume
 * bar. The play button stacks a full-size track, a progress fill and a centred row of spinner,
 * icon, label and time; the fill's width comes only from layoutProgressFill, which reads
 * progressFraction. The flow layout runs the same row-breaking walk in onMeasure and onLayout, so
 * the two must change together. The volume bar draws a track and a fill as rounded rectangles from
 * a clamped percent.
 */
package com.fenritia.cloudsleep.mixsquare.ui.detail

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.fenritia.cloudsleep.R
import kotlin.math.roundToInt

/**
 * The detail screen's play button: a play/pause icon (a spinner while preparing); in preview mode
 * also "试听" and the time left, over a bar that fills as the preview plays.
 */
class MixSquareDetailPlaybackView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Children go into the frame in this order, so the fill draws over the track and the content
     * row draws over both; the fill starts at zero width at the left edge.
     */
    val progressTrack = View(context)
    val progressFill = View(context)
    val container = LinearLayout(context)
    val loadingIndicator = ProgressBar(context)
    val icon = ImageView(context)
    val previewLabel = TextView(context)
    val remainingText = TextView(context)
    /**
     * Setting this alone does not move the fill; call layoutProgressFill afterwards. Values
     * outside 0 to 1 are clamped there.
     */
    var progressFraction = 0f

    /**
     * The spinner and the preview label start hidden; the icon and the remaining time stay visible
     * until a caller changes them.
     */
    init {
        addView(progressTrack, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(progressFill, LayoutParams(0, LayoutParams.MATCH_PARENT))
        container.gravity = Gravity.CENTER
        container.orientation = LinearLayout.HORIZONTAL
        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        container.addView(loadingIndicator, LinearLayout.LayoutParams(dp(22), dp(22)))
        container.addView(icon, LinearLayout.LayoutParams(dp(23), dp(23)))
        previewLabel.text = context.getString(R.string.mix_square_preview)
        previewLabel.setTextColor(Color.WHITE)
        previewLabel.textSize = 12f
        remainingText.setTextColor(Color.parseColor("#F4D9A7"))
        remainingText.textSize = 12f
        container.addView(previewLabel, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = dp(4) })
        container.addView(remainingText, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = dp(4) })
        progressFill.background = roundedBackground(0, Color.parseColor("#66F4D9A7"))
        loadingIndicator.visibility = GONE
        previewLabel.visibility = GONE
    }

    /**
     * Rounds to the nearest pixel, e.g. 22 dp at density 2.75 is 60.5, which becomes 61 px.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    /** A pill-shaped ground of [color] ([radiusDp] 0 means fully round). */
    fun roundedBackground(radiusDp: Int, color: Int) = GradientDrawable().apply {
        // Any radiusDp of 0 or below falls back to 25 dp.
        cornerRadius = if (radiusDp > 0) dp(radiusDp).toFloat() else dp(25).toFloat()
        setColor(color)
    }

    /** Sizes the fill to [progressFraction] of the width. */
    fun layoutProgressFill() {
        val params = progressFill.layoutParams
        // E.g. width 300 px and fraction 0.42 gives 126 px; a fraction of 1.3 is clamped to 1 and
        // gives 300 px.
        params.width = (width * progressFraction.coerceIn(0f, 1f)).roundToInt()
        progressFill.layoutParams = params
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so the fill's params are changed after the current layout pass, when width
        // already holds the new size.
        post { layoutProgressFill() }
    }
}

/** Lays its children out in rows, wrapping to a new row when one is full. */
class MixSquareFlowLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    private var horizontalSpacing = 0

    /**
     * The spacing changes both where rows break and the total height, so a new measure is
     * requested.
     */
    fun setHorizontalSpacing(px: Int) {
        horizontalSpacing = px
        requestLayout()
    }

    override fun generateLayoutParams(attrs: AttributeSet?) = MarginLayoutParams(context, attrs)
    override fun generateDefaultLayoutParams() = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    override fun generateLayoutParams(p: LayoutParams?) = MarginLayoutParams(p)
    /**
     * onMeasure and onLayout cast every child's params to MarginLayoutParams, which this check
     * guarantees.
     */
    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec's size is used whatever its mode; if it is 0, every visible child ends up on
        // its own row.
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // The x > 0 guard keeps a child wider than a row on an empty row instead of breaking
            // before it. E.g. maxWidth 200 and spacing 8 with children 90 wide: the first leaves x
            // at 98, the second fits (188) and leaves x at 196, and the third breaks to a new row.
            if (x > 0 && x + w > maxWidth) {
                x = 0
                y += rowHeight
                rowHeight = 0
            }
            x += w + horizontalSpacing
            rowHeight = maxOf(rowHeight, h)
        }
        // The width asks for the whole available width, not the widest row; the height is the sum
        // of the row heights.
        setMeasuredDimension(
            resolveSize(maxWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Uses the laid-out width rather than the measure spec, so rows break where onMeasure
        // broke them only when the two widths match.
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            if (x > 0 && x + w > maxWidth) {
                x = 0
                y += rowHeight
                rowHeight = 0
            }
            val left = paddingLeft + x + lp.leftMargin
            val top = paddingTop + y + lp.topMargin
            // Each child sits at the top of its row, offset by its own margins.
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += w + horizontalSpacing
            rowHeight = maxOf(rowHeight, h)
        }
    }
}

/** A recipe row's volume: a thin track filled to the volume's percent. */
class MixSquareRecipeVolumeView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Kept within 0 to 100 by setProgress; the setter is private.
     */
    var progress = 0
        private set
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2EFFFFFF") }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F4D9A7") }

    fun setProgress(percent: Int) {
        progress = percent.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, trackPaint)
        // The fill's width is width × progress / 100, e.g. 200 px at 35 gives 70 px.
        canvas.drawRoundRect(0f, 0f, width * progress / 100f, height.toFloat(), radius, radius, fillPaint)
    }
}
