/*
 * Keeps touches that begin at the left or right edge of a RecyclerView from scrolling it. On
 * ACTION_DOWN near an edge it stops any running fling and intercepts the gesture. RecyclerView
 * then routes the rest of that gesture to onTouchEvent, which only clears edgeTouchActive on up or
 * cancel. A child's disallow-intercept request also clears the flag.
 */
package com.fenritia.cloudsleep.utils

import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView

class EdgeSlopTouchInterceptor(
    private val recyclerView: RecyclerView
) : RecyclerView.OnItemTouchListener {
    private val edgeSlop: Int = ViewConfiguration.get(recyclerView.context).scaledEdgeSlop
    private var edgeTouchActive: Boolean = false

    override fun onInterceptTouchEvent(
        rv: RecyclerView,
        e: MotionEvent
    ): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = e.x
                val w = recyclerView.width
                // With a width of 1080 and an edge slop of 24, a down at x of 24 or less, or 1056
                // or more, counts as an edge touch. A zero width, before layout, never counts.
                val isOnFirstScreen = w > 0 && (x <= edgeSlop || x >= w - edgeSlop)
                edgeTouchActive = isOnFirstScreen
                if (edgeTouchActive) {
                    // 边缘触摸时停止当前滚动
                    rv.stopScroll()
                } else {
                    // 非边缘区域直接不处理
                    edgeTouchActive = false
                }
                return edgeTouchActive
            }

            MotionEvent.ACTION_MOVE -> {
                return edgeTouchActive // 只在边缘激活时继续返回 true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (edgeTouchActive) {
                    edgeTouchActive = false
                }
                return false
            }
        }
        return false
    }

    override fun onTouchEvent(
        rv: RecyclerView,
        e: MotionEvent
    ) {
        if (!edgeTouchActive) return

        // 这里只做结束清理
        when (e.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> edgeTouchActive = false
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        if (disallowIntercept) edgeTouchActive = false
    }
}
