/*
 * A ConstraintLayout subclass built with a null context through a protected constructor, so only
 * subclasses can create it. Its size-change, dispatchDraw and draw overrides are final, and
 * subclasses cannot replace them.
 */
package com.tellalor.roundkornerlayout

import android.graphics.Canvas
import androidx.constraintlayout.widget.ConstraintLayout

open class RoundKornerConstraintLayout protected constructor():ConstraintLayout(null){
    public final override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The base ConstraintLayout handling for the size change runs before the statement that
        // follows.
        super.onSizeChanged(w, h, oldw, oldh)
        throw NullPointerException()
    }

    public final override fun dispatchDraw(canvas: Canvas) {
        throw NullPointerException()
    }

    final override fun draw(canvas: Canvas) {
        throw NullPointerException()
    }
}
