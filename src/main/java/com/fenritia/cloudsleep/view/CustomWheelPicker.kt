package com.fenritia.cloudsleep.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class CustomWheelPicker(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs, 0) {
    private val wheelView = l0.a_2(context, null).apply {
        setCyclic(false)
        setLineSpacingMultiplier(1.5f)
        setTextColorCenter(Color.WHITE)
        setTextColorOut(Color.GRAY)
        setTextSize(17f)
        setItemsVisibleCount(3)
        setDividerColor(Color.TRANSPARENT)
        // item is null when index is outside items, e.g. before setData.
        setOnItemSelectedListener { index -> onItemSelected?.invoke(index, items.getOrNull(index)) }
    }

    var items: List<String> = emptyList()
        private set

    var onItemSelected: ((index: Int, item: String?) -> Unit)? = null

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
        // adapter's data.
        items = data
        wheelView.setAdapter(b1.j(data, 2))
    }

    fun setSelectedPosition(position: Int) {
        // With empty items lastIndex is -1. coerceIn would throw when max < min, so max is held at
        // 0.
        val lastIndex = items.lastIndex.coerceAtLeast(0)
        wheelView.setCurrentItem(position.coerceIn(0, lastIndex))
    }

    fun setCyclic(cyclic: Boolean) {
        wheelView.setCyclic(cyclic)
    }

    fun setCurved(curved: Boolean) {
    }

    fun setVisibleItemCount(count: Int) {
        wheelView.setItemsVisibleCount(count)
    }

    fun setItemSpacingScale(scale: Float) {
        // Never below 1f: a scale of 0.8 becomes 1.0.
        wheelView.setLineSpacingMultiplier(scale.coerceAtLeast(1f))
    }

    fun setHapticEnabled(enabled: Boolean) {
        hapticEnabled = enabled
    }
}
