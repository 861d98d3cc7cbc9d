/*
 * Gives a view press feedback: it shrinks to 90% on touch down and returns to full size, with
 * overshoot, on up or cancel. The shared pressed flag marks a press that began here. Only an
 * ACTION_UP inside the view's bounds performs a click and, 100 ms later, invokes the listener.
 */
package com.fenritia.cloudsleep.utils

import android.view.MotionEvent
import android.view.View
import com.fenritia.cloudsleep.main.like.LikeItemClickAction
import kotlin.jvm.internal.Ref

class ScaleTouchListener(
    private val pressed: Ref.BooleanRef,
    private val listener: LikeItemClickAction?,
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pressed.element = true
                v.animate().cancel()
                v.animate()
                    .scaleX(0.9f)
                    .scaleY(0.9f)
                    .setDuration(120)
                    .setInterpolator(AnimationInterpolators.decelerateInterpolator)
                    .withLayer()
                    .start()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Coordinates are relative to the view, so lifting the finger after sliding off
                // it, say at x = -5, gives no click.
                val inside = event.action == MotionEvent.ACTION_UP && pressed.element &&
                        event.x >= 0 && event.x <= v.width &&
                        event.y >= 0 && event.y <= v.height
                pressed.element = false
                v.animate().cancel()
                v.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(200)
                    .setInterpolator(AnimationInterpolators.overshootInterpolator)
                    .withLayer()
                    .start()
                if (inside) {
                    v.performClick()
                    v.postDelayed({
                        listener?.invoke()
                    }, 100)
                }
            }
        }
        // Every event is consumed, so the click comes only from the performClick above.
        return true
    }
}
