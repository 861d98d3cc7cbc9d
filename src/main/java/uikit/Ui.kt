package uikit

import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import app.media.DimenUtils

/** Sizes, text styles and backgrounds of the mix square's screens drawn in code. */
object Ui {

    /** [value] dp in pixels at the screen's density. */
    @JvmStatic
    fun dp(value: Int): Int = DimenUtils.dpToPx(value)

    /** A bold light title from [textRes] at [sizeSp]. */
    @JvmStatic
    fun setTitleStyle(view: TextView, textRes: Int, sizeSp: Float) {
        view.setText(textRes)
        view.textSize = sizeSp
        view.setTextColor(Color.parseColor("#F7F3EE"))
        view.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        view.includeFontPadding = false
    }

    /** A plain caption from [textRes] at [sizeSp] in [color] ("#RRGGBB" or "#AARRGGBB"). */
    @JvmStatic
    fun setCaptionStyle(view: TextView, textRes: Int, sizeSp: Float, color: String) {
        view.setText(textRes)
        view.textSize = sizeSp
        view.setTextColor(Color.parseColor(color))
        view.includeFontPadding = false
    }

    /** A rounded card: [fill] with a 1 dp [stroke] and [radiusDp] corners (colours as "#AARRGGBB"). */
    @JvmStatic
    fun gradientBackground(fill: String, stroke: String, radiusDp: Float): Drawable =
        GradientDrawable().apply {
            setColor(Color.parseColor(fill))
            setStroke(dp(1), Color.parseColor(stroke))
            cornerRadius = radiusDp * Resources.getSystem().displayMetrics.density
        }
}
