/*
 * Shows one centred message for a page with nothing to show. The view starts GONE, and render sets
 * both its visibility and its text from a MixEmptyReason. A message from the caller wins over the
 * reason's string resource. setBottomContentInsetPx raises the centre of the message by padding
 * only the bottom edge.
 */
package com.fenritia.cloudsleep.view.visual

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.fenritia.cloudsleep.R

/** Why a list or page shows nothing. */
enum class MixEmptyReason { NONE, EMPTY, ERROR, NOT_FOUND }

/** A page's empty or error message, centred above [setBottomContentInsetPx]; hidden for NONE. */
class MixEmptyStateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val messageText = TextView(context).apply {
        setTextColor(Color.parseColor("#DCE3EC"))
        textSize = 14f
        gravity = Gravity.CENTER
    }

    init {
        addView(messageText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Stays hidden until render is called with a reason other than NONE.
        visibility = GONE
    }

    fun setBottomContentInsetPx(px: Int) {
        // The message is centred in the padded area, so a 100 px inset moves its centre up by 50
        // px; the other three paddings are kept.
        setPadding(paddingLeft, paddingTop, paddingRight, px)
    }

    /** Shows [reason]'s message, or [message] when given. */
    fun render(reason: MixEmptyReason, message: String?) {
        visibility = if (reason == MixEmptyReason.NONE) GONE else VISIBLE
        // With NONE, a given message is still set, but on a hidden view.
        messageText.text = message ?: when (reason) {
            MixEmptyReason.NONE -> ""
            MixEmptyReason.EMPTY -> context.getString(R.string.mix_square_empty)
            MixEmptyReason.ERROR -> context.getString(R.string.mix_square_load_failed)
            MixEmptyReason.NOT_FOUND -> context.getString(R.string.mix_square_post_missing)
        }
    }
}
