package com.fenritia.cloudsleep.utils

import android.content.Context

/** Parts of a text that are coloured and clickable (HighlightClickableSpan). */
object SpannableHelper {
    data class HighlightPart(val text: String, val color: Int, val onClick: (Context) -> Any?)
}
