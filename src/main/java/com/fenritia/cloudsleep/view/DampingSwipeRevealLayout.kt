/*
 * A SwipeLayout that moves its second child horizontally and adds rubber-band resistance once a
 * drag passes maxOffset to the left, then springs back to exactly -maxOffset with an overshoot on
 * release. Other moves and releases go to SwipeLayout's own handling, and every touch event is
 * reported as consumed.
 */
package com.fenritia.cloudsleep.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import swipe.SwipeLayout
import ui.click.LayoutRunnable

class DampingSwipeRevealLayout
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null) : SwipeLayout(context, attrs) {

    private val dampingFactor = 0.5f
    private var touchStartX = 0f

    internal var maxOffset = 0

    override fun onFinishInflate() {
        super.onFinishInflate()
        post(LayoutRunnable(this, 17))
    }

    private fun getDragOffset() = getFrontView()?.translationX ?: 0f

    private fun setDragOffset(value: Float) { getFrontView()?.translationX = value }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> touchStartX = ev.rawX
            MotionEvent.ACTION_MOVE -> {
                val deltaX = ev.rawX - touchStartX
                // Past the limit only half the extra distance applies: with maxOffset 200 and a
                // 300px drag left, overflow is -100 and the front view sits at -250.
                if (deltaX < -maxOffset) {
                    val overflow = deltaX + maxOffset
                    val dampedOffset = -maxOffset + overflow * dampingFactor
                    setDragOffset(dampedOffset)
                    return true
                } else {
                    super.onTouchEvent(ev)
                    return true
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (getDragOffset() < -maxOffset) {
                    getFrontView()?.animate()
                        ?.translationX(-maxOffset.toFloat())
                        ?.setInterpolator(OvershootInterpolator())
                        ?.setDuration(300)
                        ?.start()
                    return true
                }
            }
        }

        super.onTouchEvent(ev)
        return true
    }

    // The front view is the second child; with fewer than two children, offsets read as 0 and
    // writes are dropped.
    private fun getFrontView(): View? { return if (childCount >= 2) getChildAt(1) else null }
}
