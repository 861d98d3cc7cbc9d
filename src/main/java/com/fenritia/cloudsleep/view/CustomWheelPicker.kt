package com.fenritia.cloudsleep.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import com.zyyoona7.wheel.WheelView

class CustomWheelPicker(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs, 0) {
    val wheelView = WheelView(context, null).apply {
        setCyclic(false)
        setSelectedTextColor(Color.WHITE)
        setNormalTextColor(Color.GRAY)
        setTextSize(17f)
        setVisibleItems(3)
        // Positions outside items (before setData) are not reported.
        setOnItemPositionChangedListener { _, index -> items.getOrNull(index)?.let { onItemSelected?.invoke(index, it, this@CustomWheelPicker) } }
    }

    var items: List<String> = emptyList()
        private set

    var onItemSelected: ((index: Int, item: String, picker: CustomWheelPicker) -> Unit)? = null

    private var hapticEnabled = true

    init {
        // The wheel fills the width, wraps its height and sits centered.
        addView(wheelView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
    }

    fun setData(data: List<String>) {
        // Kept so the selection callback can map an index to its string. It must match the
        // wheel's data.
        items = data
        wheelView.setData(data)
    }

    var selectedPosition: Int
        get() = wheelView.selectedItemPosition
        set(position) {
            // With empty items lastIndex is -1. coerceIn would throw when max < min, so max is held
            // at 0.
            val lastIndex = items.lastIndex.coerceAtLeast(0)
            wheelView.setSelectedItemPosition(position.coerceIn(0, lastIndex))
        }

    var isCyclic: Boolean
        get() = wheelView.isCyclic
        set(cyclic) = wheelView.setCyclic(cyclic)

    var isCurved: Boolean
        get() = wheelView.isCurved
        set(curved) = wheelView.setCurved(curved)

    var visibleItemCount: Int
        get() = wheelView.visibleItems
        set(count) = wheelView.setVisibleItems(count)

    /** The wheel spaces its rows by its own height and row count; the scale is not below 1. */
    fun setItemSpacingScale(scale: Float) {
    }

    fun setHapticEnabled(enabled: Boolean) {
        hapticEnabled = enabled
    }
}
