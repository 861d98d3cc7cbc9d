/*
 * Works either as an indicator drawer or as a drag state, depending on which constructor is used.
 * holder and helper are typed Any and cast inside each method, so calling a drag method on an
 * instance built from IndicatorOptions throws ClassCastException, and the reverse does too. In
 * drag mode, onMove moves the decorator's view by the finger delta scaled by a damping factor.
 * When the view crosses its starting offset, it hands over to the bounce state. onUpOrCancel goes
 * back to the idle state.
 */
package ui.indicator

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import drag.DragDecorator
import drag.DragState
import drag.MotionAttributes
import options.IndicatorOptions
import support.IndicatorEvaluator

class DragTouchHandler : IndicatorDrawer, DragState {
    /**
     * 绘制用的画笔，或拖拽状态所属的宿主
     */
    val holder: Any

    /**
     * 辅助对象，拖拽时为手势属性
     */
    val helper: Any
    var primaryFactor = 0f
    var secondaryFactor = 0f

    constructor(indicatorOptions: IndicatorOptions) {
        holder = Paint().apply {
            isAntiAlias = true
        }
        helper = IndicatorEvaluator()
        RectF()
    }

    constructor(dragAnchor: DragDecorator) {
        holder = dragAnchor
        helper = dragAnchor.createMotionAttributes()
        // In the start direction, movement is divided by 3, so it is heavily damped; in the
        // reverse direction it is divided by 1 and follows the finger.
        primaryFactor = 3.0f
        secondaryFactor = 1.0f
    }

    /**
     * 切换回空闲状态
     *
     * @return 是否消费事件
     */
    override fun onUpOrCancel(): Boolean {
        val dragAnchor = holder as DragDecorator
        val originalDragState = dragAnchor.idleState
        val final = dragAnchor.currentState
        dragAnchor.currentState = originalDragState
        // The state that is being left is passed to enter; returning false leaves the event
        // unconsumed.
        originalDragState.enter(final)
        return false
    }

    fun drawDot(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
        canvas.drawCircle(cx + 3, cy + 3, radius, holder as Paint)
    }

    fun getIndicatorSize(): Int {
        // Drag instances give 3 + 6 = 9, and drawer instances, whose factor stays 0, give 6.
        return primaryFactor.toInt() + 3 * 2
    }

    override fun draw(canvas: Canvas) {
        throw NullPointerException()
    }

    override fun onMove(event: MotionEvent): Boolean {
        // 检查当前手指是否仍是开始拖拽的手指
        val dragAnchor = holder as DragDecorator
        // Only pointer index 0 is compared, so a change of the first finger ends the drag.
        if (dragAnchor.startAttributes.pointerId != event.getPointerId(0)) {
            // 手指已变化，切回空闲状态
            val previous = dragAnchor.currentState
            val idle = dragAnchor.idleState
            dragAnchor.currentState = idle
            idle.enter(previous)
            return true
        }

        val observer = dragAnchor.viewAdapter.view
        val initEvent = helper as MotionAttributes

        // 检查是否需要支持本次滑动事件
        if (!initEvent.init(observer, event)) return true

        val pxValue = initEvent.deltaOffset
        val swapOrder = initEvent.forward
        val range = dragAnchor.startAttributes
        // A 30 px delta in the start direction moves the view by 10 px, and in reverse by 30 px.
        val factor = if (swapOrder == range.forward) primaryFactor else secondaryFactor

        val offset = pxValue / factor
        val final = initEvent.absOffset + offset
        val limit = range.startOffset
        // This catches moving back past the start offset from either side.
        if ((range.forward && !swapOrder && final <= limit) ||
            (!range.forward && swapOrder && final >= limit)) {
            // 越过起点时停在起点并切换状态，结束手势
            observer.translationY = limit
            // The event is shifted so that its y matches the clamped position handed to the bounce
            // state.
            event.offsetLocation(0.0f, limit - event.getY(0))
            val prev = dragAnchor.currentState
            val bounce = dragAnchor.bounceState
            dragAnchor.currentState = bounce
            bounce.O(prev)
            return true
        }

        // 记录当前滑动速度，设置跟手位移
        observer.parent?.requestDisallowInterceptTouchEvent(true)
        // Velocity is the scaled offset per millisecond since the oldest batched sample; without
        // history it keeps its last value.
        val duration = if (event.historySize > 0) event.eventTime - event.getHistoricalEventTime(0) else 0L
        if (duration > 0L) dragAnchor.velocity = offset / duration
        observer.translationY = final
        return true
    }
}
