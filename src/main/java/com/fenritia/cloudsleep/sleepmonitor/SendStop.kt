/*
 * Suspends until the observed session for the current user becomes null. Then it shows the
 * completed screen when a STOP action left the target session COMPLETED. In every other case, it
 * resets the screen.
 */
package com.fenritia.cloudsleep.sleepmonitor

import kotlinx.coroutines.flow.first

internal suspend fun SleepMonitorFragment.sendStop(
    targetSessionId: String?,
    actionName: String,
) {
    val userId = db.currentUserId()
    db
        .dao()
        .observeSession(userId)
        .first { it == null }
    if (!isAdded || userId != db.currentUserId()) return
    val session = targetSessionId?.let { db.dao().getSession(it, userId) }
    if (actionName == "com.fenritia.cloudsleep.sleepmonitor.STOP" &&
        session != null &&
        session.status == "COMPLETED"
    ) {
        showCompleted(session.sessionId)
        return
    }
    resetState(true)
}
