/*
 * Scrolls a WheelView in tests with a synthetic finger drag of whole item heights: a down, two
 * moves and an up spread over 120 ms of event time.
 */
package com.fenritia.cloudsleep.settings

import android.os.SystemClock
import android.view.MotionEvent
import com.zyyoona7.wheel.WheelView

/** Drags [wheel] as a finger does, by [steps] items (positive: towards the later items). */
fun dragWheel(wheel: WheelView, steps: Int) {
    val itemHeight = wheel.height / wheel.visibleItems.toFloat()
    val x = wheel.width / 2f
    // For example, height 500 with 5 visible items gives 100 px items, so steps = 3 drags from y
    // 450 up to y 150.
    val startY = wheel.height / 2f + if (steps > 0) itemHeight * 2 else -itemHeight * 2
    val endY = startY - steps * itemHeight
    val time = SystemClock.uptimeMillis()
    wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, startY, 0))
    wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, (startY + endY) / 2, 0))
    wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, endY, 0))
    wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x, endY, 0))
}
