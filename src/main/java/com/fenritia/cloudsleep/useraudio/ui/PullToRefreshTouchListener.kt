/*
 * Keeps a RecyclerView's gestures from being taken by its parent, except for clearly horizontal
 * swipes. On a down event it stores the start point in the shared FloatRefs and blocks parent
 * interception. A move that passes the test below releases the block, and so do up and cancel.
 */
package com.fenritia.cloudsleep.useraudio.ui

import android.view.MotionEvent
import android.view.ViewParent
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref.FloatRef
import kotlin.math.abs

class PullToRefreshTouchListener(
    val startX: FloatRef,
    val startY: FloatRef,
    val parent: ViewParent?,
    val touchSlop: Int,
) : RecyclerView.SimpleOnItemTouchListener() {
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX.element = e.x
                startY.element = e.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }

            // With touchSlop 8, a move of dx 12, dy 5 releases the parent, while dx 12, dy 20
            // keeps it blocked.
            MotionEvent.ACTION_MOVE -> {
                // 横向滑动超过 touchSlop 时允许父容器重新拦截
                if (abs(e.x - startX.element) > touchSlop && abs(e.x - startX.element) > abs(e.y - startY.element)) {
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        // Returning false leaves every event to the RecyclerView, so this listener only steers the
        // parent.
        return false
    }

    /**
     * Only block requests are forwarded, so a child cannot lift the block that was set on the down
     * event.
     */
    override fun onRequestDisallowInterceptTouchEvent(disallow: Boolean) {
        if (disallow) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
    }
}
