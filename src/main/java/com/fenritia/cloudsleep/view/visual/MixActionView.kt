/*
 * Builds an action button as a LinearLayout of two TextViews: a round badge carrying the token's
 * glyph, and a label beside it or under it. bind stores the token, active flag and count for
 * callers to read back, and repaints the badge colours for the active state. The label shows only
 * the label string; the count is only stored. The view sets itself clickable, but the click
 * handling comes from whoever holds it.
 */
package com.fenritia.cloudsleep.view.visual

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** The detail screen's actions. */
enum class MixActionToken(val glyph: String) { REPORT("!"), FAVORITE("★"), LIKE("♥") }

/** An action button: a round badge with the action's sign over its count or label; lit when active. */
class MixActionView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    val iconText = TextView(context).apply { gravity = Gravity.CENTER; textSize = 16f }
    val labelText = TextView(context).apply { gravity = Gravity.CENTER; textSize = 11f; setTextColor(Color.parseColor("#DCE3EC")) }
    var token: MixActionToken? = null
        private set
    var isActive = false
        private set
    var count: Long? = null
        private set

    init {
        gravity = Gravity.CENTER
        // 36 dp in pixels, cut down by toInt: at density 2.625 this is 94.5, so the badge is 94 px
        // square.
        val size = (36 * resources.displayMetrics.density).toInt()
        addView(iconText, LayoutParams(size, size))
        addView(labelText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        isClickable = true
    }

    fun setVerticalMode(vertical: Boolean) {
        // A LinearLayout starts horizontal, so until this is called the label sits beside the
        // badge.
        orientation = if (vertical) VERTICAL else HORIZONTAL
    }

    /**
     * Until the first bind, token and count stay null and isActive stays false; the count passed
     * here may be null.
     */
    fun bind(token: MixActionToken, active: Boolean, label: String, count: Long?) {
        this.token = token
        this.isActive = active
        this.count = count
        iconText.text = token.glyph
        iconText.setTextColor(if (active) Color.parseColor("#182A4A") else Color.WHITE)
        // A new drawable on every bind, so a rebind replaces the badge instead of changing a
        // shared drawable.
        iconText.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor(if (active) "#F4D9A7" else "#33FFFFFF"))
        }
        labelText.text = label
    }
}
