package touch

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Touch listener whose [kind] picks the press feedback: 4 is the publish button of the mix square
 * (as on the discovery page), dimmed to 70% while pressed. The touch is never consumed, so the
 * view's click listener still gets the tap.
 */
class TouchHandler(val kind: Int) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (kind) {
            4 -> when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.alpha = 0.7f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
            }
        }
        return false
    }
}
