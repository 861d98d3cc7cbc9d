/*
 * Lays out a two-child row and lets a ViewDragHelper slide the front view between 0 and minus the
 * action view's width. Touch goes to the helper unless dragging is locked, and a release opens or
 * closes the row by fling or by position. open and close set isOpen, the target that layout and
 * the end of a settle read, then either slide or jump. state follows what is on screen and reports
 * each change to the listener, while computeScroll drives each slide frame by frame.
 */
package swipe

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper

/**
 * A row that slides its front view (the second child) to the left to show the action view (the
 * first child) lying behind its right edge. Drag states: 0 closed, 1 closing, 2 open, 3 opening,
 * 4 dragging; each change goes to the drag state listener.
 */
open class SwipeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs) {

    fun interface DragStateChangeListener {
        fun onDragStateChanged(state: Int)
    }

    /** Layout passes so far; the first pass may come before the children are measured. */
    var layoutCount = 0

    /** Set when a row is rebound: the next layout places the front view at once, without sliding. */
    var aborted = false

    /**
     * What is on screen now, changed only through setState; isOpen is where the front view is
     * headed.
     */
    var state = STATE_CLOSE
        private set

    private var listener: DragStateChangeListener? = null
    private var lockDrag = false
    private var isOpen = false

    /**
     * Captures only the front view, and not while locked; a sensitivity of 1.0 leaves the touch
     * slop unchanged.
     */
    val dragHelper: ViewDragHelper = ViewDragHelper.create(this, 1.0f, object : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int): Boolean =
            !lockDrag && child === frontView()

        // Keeps the front view between fully open (-actionWidth) and closed (0), so it never moves
        // right.
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int =
            left.coerceIn(-actionWidth(), 0)

        override fun getViewHorizontalDragRange(child: View): Int = actionWidth()

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // Any leftward fling opens and any rightward one closes; with no fling, the halfway
            // point decides: with an action view 200 px wide, left at -120 opens and left at -80
            // closes.
            val opened = xvel < 0 || (xvel == 0f && releasedChild.left < -actionWidth() / 2)
            if (opened) open(true) else close(true)
        }

        override fun onViewDragStateChanged(dragState: Int) {
            when (dragState) {
                ViewDragHelper.STATE_DRAGGING -> setState(STATE_DRAGGING)
                // Idle after a drag or a settle reports the target that isOpen names.
                ViewDragHelper.STATE_IDLE -> setState(if (isOpen) STATE_OPEN else STATE_CLOSE)
            }
        }
    })

    fun setDragStateChangeListener(listener: DragStateChangeListener?) {
        this.listener = listener
    }

    fun setLockDrag(lock: Boolean) {
        lockDrag = lock
    }

    fun open(animate: Boolean) {
        isOpen = true
        slideTo(-actionWidth(), animate, STATE_OPENING, STATE_OPEN)
    }

    fun close(animate: Boolean) {
        isOpen = false
        slideTo(0, animate, STATE_CLOSING, STATE_CLOSE)
    }

    /**
     * smoothSlideViewTo returns false when the view is already at the target, so that case and any
     * unanimated call stop a running settle, jump straight to left and report the done state.
     */
    private fun slideTo(left: Int, animate: Boolean, moving: Int, done: Int) {
        val front = frontView() ?: return
        if (animate && dragHelper.smoothSlideViewTo(front, left, front.top)) {
            setState(moving)
            ViewCompat.postInvalidateOnAnimation(this)
        } else {
            dragHelper.abort()
            front.offsetLeftAndRight(left - front.left)
            setState(done)
        }
    }

    /**
     * Repeated states are dropped, so the listener hears each change once.
     */
    private fun setState(newState: Int) {
        if (state != newState) {
            state = newState
            listener?.onDragStateChanged(newState)
        }
    }

    /**
     * With fewer than two children there is no front view and the action width is 0, so slideTo
     * does nothing.
     */
    private fun frontView(): View? = if (childCount >= 2) getChildAt(1) else null

    private fun actionWidth(): Int = if (childCount >= 2) getChildAt(0).width else 0

    /**
     * Advances a running settle each frame; once the helper is idle, an OPENING or CLOSING state
     * left by a smooth slide becomes OPEN or CLOSE.
     */
    override fun computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        } else if (dragHelper.viewDragState == ViewDragHelper.STATE_IDLE && (state == STATE_OPENING || state == STATE_CLOSING)) {
            setState(if (isOpen) STATE_OPEN else STATE_CLOSE)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (lockDrag) return false
        val intercept = dragHelper.shouldInterceptTouchEvent(ev)
        // Once the helper claims the gesture, the parent stops intercepting, so a scrolling list
        // does not steal the swipe.
        if (intercept) parent?.requestDisallowInterceptTouchEvent(true)
        return intercept
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (lockDrag) return super.onTouchEvent(ev)
        dragHelper.processTouchEvent(ev)
        // Returns true so the rest of the gesture keeps coming to the helper.
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = 0
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            width = maxOf(width, child.measuredWidth)
            height = maxOf(height, child.measuredHeight)
        }
        // The row takes the widest and tallest child, resolved against the parent's spec.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
        // The action view is as tall as the row.
        if (childCount >= 2) {
            val action = getChildAt(0)
            action.measure(
                MeasureSpec.makeMeasureSpec(action.measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Each layout clears aborted and places the front view from isOpen, so a relayout keeps an
        // open row open instead of snapping it shut.
        layoutCount++
        aborted = false
        val width = r - l
        if (childCount >= 1) {
            val action = getChildAt(0)
            // The action view sits flush with the right edge, hidden behind the front view until
            // that view slides left.
            action.layout(width - action.measuredWidth, 0, width, action.measuredHeight)
        }
        frontView()?.let { front ->
            val left = if (isOpen) -actionWidth() else 0
            front.layout(left, 0, left + front.measuredWidth, front.measuredHeight)
        }
    }

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    companion object {
        const val STATE_CLOSE = 0
        const val STATE_CLOSING = 1
        const val STATE_OPEN = 2
        const val STATE_OPENING = 3
        const val STATE_DRAGGING = 4
    }
}
