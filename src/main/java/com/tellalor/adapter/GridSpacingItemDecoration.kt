package com.tellalor.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces a grid's items of [itemSize] px evenly: each item is centred in its column.
 */
class GridSpacingItemDecoration(private val itemSize: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val columnWidth = (parent.width - parent.paddingLeft - parent.paddingRight) / spanCount
        val inset = maxOf(0, (columnWidth - itemSize) / 2)
        outRect.left = inset
        outRect.right = inset
    }
}
