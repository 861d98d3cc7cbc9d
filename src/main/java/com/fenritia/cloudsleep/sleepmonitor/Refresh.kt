/*
 * Reconciles the screen with the stored session state. An active session is checked against the
 * live service and then shown as running or restored. Without one, the fragment's last session id,
 * or an interrupted id from preferences, decides between the failed, completed or reset screen.
 * The generation and user id are captured first and re-checked after each database read, so a
 * stale pass or a switched user drops its result.
 */
package com.fenritia.cloudsleep.sleepmonitor

import android.content.Context
import androidx.core.content.edit
import com.fenritia.cloudsleep.R

internal suspend fun SleepMonitorFragment.refresh() {
    // If generation changes during the suspending reads below, this pass returns without touching
    // the screen.
    val staleGuard = generation
    val userId = db.currentUserId()
    val session = db.dao().getActiveSession(userId)
    if (!isAdded || staleGuard != generation || userId != db.currentUserId()) return
    if (session != null) {
        val resolvedSession = session
        val status = resolvedSession.status
        val activeId = resolvedSession.sessionId
        val activeStartedAt = resolvedSession.startedAt
        val monitoring = status == "CALIBRATING" || status == "MONITORING"
        // CALIBRATING, MONITORING and STOPPING all need a live service; if it is gone, the running
        // view is restored and the start-failure message is shown instead of the normal status.
        if (monitoring || status == "STOPPING") {
            if (!SleepMonitorService.isServiceAlive(requireContext(), activeId, activeStartedAt)) {
                if (!isRunning) {
                    restoreRunning(activeStartedAt)
                }
                showMessage(getString(R.string.sleep_monitor_start_failed))
                return
            }
        }
        // Already in the running view: only the id, start time, stopping state and texts are
        // refreshed, and the stop button is disabled while stopping.
        if (isRunning) {
            sessionId = activeId
            startedAt = activeStartedAt
            if (status == "STOPPING") {
                stopping = true
                stopButton?.setDisabled(true)
                progressIndicator?.setState(1)
                statusLabel = getString(R.string.sleep_monitor_status_stopping)
            } else {
                stopping = false
                statusLabel = getString(R.string.sleep_monitor_status_monitoring)
            }
            statusText?.setText(statusMessage())
            timeText?.setText(timeMessage())
            updateButtons()
            refreshTimer()
        } else {
            sessionId = activeId
            restoreRunning(activeStartedAt)
        }
        return
    }
    // A session id left behind by an interrupted run of the service is taken over once.
    val context = requireContext()
    // Taken over and cleared only when the stored owner equals the current non-blank user; another
    // user's leftover id is ignored and left in place.
    val interruptedSessionId =
        if (userId.isBlank()) {
            null
        } else {
            val prefs = context.getSharedPreferences("sleep_monitor_runtime", Context.MODE_PRIVATE)
            if (prefs.getString("interrupted_session_user_id", null) != userId) {
                null
            } else {
                prefs
                    .getString("interrupted_session_id", null)
                    ?.takeIf { it.isNotBlank() }
                    ?.also {
                        prefs
                            .edit {
                                remove("interrupted_session_id")
                                remove("interrupted_session_user_id")
                            }
                    }
            }
        }
    // The fragment's own session id wins over the interrupted one; with neither, done is null and
    // the screen resets at the end.
    val targetId = sessionId ?: interruptedSessionId
    val done =
        if (targetId == null) {
            null
        } else {
            db.dao().getSession(targetId, userId)
        }
    if (!isAdded || staleGuard != generation || userId != db.currentUserId()) return
    val status2 = done?.status
    // FAILED keeps the running layout and shows the service's last error message.
    if (status2 == "FAILED" && done != null) {
        sessionId = done.sessionId
        startedAt = done.startedAt
        if (!isRunning) {
            restoreRunning(done.startedAt)
        }
        showError(SleepMonitorService.lastErrorMessage(requireContext()))
        statusText?.setText(statusMessage())
        timeText?.setText(timeMessage())
        refreshTimer()
        return
    }
    if (status2 == "COMPLETED" && done != null) {
        showCompleted(done.sessionId)
        return
    }
    resetState(true)
}
