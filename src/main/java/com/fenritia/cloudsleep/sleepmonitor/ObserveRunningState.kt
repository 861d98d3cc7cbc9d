package com.fenritia.cloudsleep.sleepmonitor

import kotlinx.coroutines.flow.combine

/**
 * Follows the current user's active session together with the service state and updates the
 * screen while [expectedGeneration] is still the fragment's generation.
 */
internal suspend fun SleepMonitorFragment.observeRunningState(expectedGeneration: Int) {
    // The user id is taken once. Emissions that arrive after a user switch or a generation change
    // are dropped by the check below.
    val userId = db.currentUserId()
    db.dao()
        .observeSession(userId)
        .combine(SleepMonitorService.serviceState) { session, serviceState ->
            session to serviceState
        }.collect { (session, _) ->
            if (!isAdded || expectedGeneration != generation || userId != db.currentUserId()) return@collect
            // No active session only refreshes the buttons. The previous sessionId and startedAt
            // are kept.
            if (session == null) {
                updateButtons()
                return@collect
            }
            sessionId = session.sessionId
            startedAt = session.startedAt
            statusText?.setText(statusMessage())
            timeText?.setText(timeMessage())
            updateButtons()
        }
}
