/*
 * Span for one highlighted part of text. A click passes the clicked view's context to the part's
 * onClick, and the text is drawn in the given color with no underline or background.
 */
package com.fenritia.cloudsleep.utils

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class HighlightClickableSpan(
    private val part: SpannableHelper.HighlightPart,
    private val color: Int
) : ClickableSpan() {
    override fun onClick(widget: View) {
        part.onClick.invoke(widget.context)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
        ds.color = color
        ds.linkColor = color
        ds.bgColor = Color.TRANSPARENT
    }
}
