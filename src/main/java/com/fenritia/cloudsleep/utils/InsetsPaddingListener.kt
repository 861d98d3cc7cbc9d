package com.fenritia.cloudsleep.utils

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Pads a view that draws under transparent system bars: its own padding ([left], [top], [right],
 * [bottom], read once by the caller) plus the system bar sizes, so repeated inset dispatches
 * replace the padding rather than add to it. With [withIme] the bottom also makes room for the
 * soft keyboard while it is taller than the navigation bar. The insets are passed on unchanged.
 */
class InsetsPaddingListener(
    private val withIme: Boolean,
    private val left: Int,
    private val top: Int,
    private val right: Int,
    private val bottom: Int,
) : OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val bottomInset = if (withIme) {
            maxOf(bars.bottom, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom)
        } else {
            bars.bottom
        }
        v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bottomInset)
        return insets
    }
}
