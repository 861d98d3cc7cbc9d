/*
 * Follows one pointer through a drag inside a pointer-input block and reports it through four
 * callbacks. It starts on the first down, reports movement deltas of the followed pointer, and
 * hands off to another pressed pointer when that one lifts. It stops by calling onDragCancel or
 * onDragEnd.
 */
package com.fenritia.cloudsleep.view.liquid

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange

internal suspend fun AwaitPointerEventScope.awaitLiquidDrag(
    onDragStart: (down: PointerInputChange) -> Unit,
    onDrag: (change: PointerInputChange, dragAmount: Offset) -> Unit,
    onDragCancel: () -> Unit,
    onDragEnd: (up: PointerInputChange) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // The down is awaited again in the default Main pass, and this one goes to onDragStart.
    val first = awaitFirstDown(requireUnconsumed = false)
    onDragStart(first)
    onDrag(down, Offset.Zero)
    var pointerId = down.id
    // The tracked pointer must still be pressed in the current event before the drag is followed.
    if (currentEvent.changes.firstOrNull { it.id == pointerId }?.pressed != true) {
        onDragCancel()
        return
    }

    while (true) {
        val dragEvent = awaitPointerEvent()
        val dragTarget = dragEvent.changes.firstOrNull { it.id == pointerId }

        if (dragTarget != null) {
            if (dragTarget.changedToUpIgnoreConsumed()) {
                val otherDown = dragEvent.changes.firstOrNull { it.pressed }
                if (otherDown != null) {
                    // Another pointer is still down: keep following that one.
                    pointerId = otherDown.id
                    continue
                }
            } else if (dragTarget.previousPosition == dragTarget.position) {
                continue
            }
        }

        // A lift that was consumed elsewhere also lands here, so it cancels the drag rather than
        // ending it.
        if (dragTarget == null || dragTarget.isConsumed) {
            onDragCancel()
            return
        }

        if (dragTarget.changedToUpIgnoreConsumed()) {
            onDragEnd(dragTarget)
            return
        }

        // positionChange is position minus previousPosition. Moving from (10, 20) to (13, 18)
        // reports (3, -2).
        onDrag(dragTarget, dragTarget.positionChange())
        pointerId = dragTarget.id
    }
}
