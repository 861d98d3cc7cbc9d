package com.tellalor.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Clicks on the rows of a [BaseRecyclerViewAdapter]. */
interface OnRecyclerViewItemListener<T> {
    fun onItemClick(parent: RecyclerView, view: View, t: T?, position: Int)

    fun onItemLongClick(parent: RecyclerView, view: View, t: T?, position: Int)
}
