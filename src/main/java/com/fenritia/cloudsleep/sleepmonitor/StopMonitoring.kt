/*
 * Stops a sleep-monitoring session and finalizes it. When the service was not running, it first
 * reloads the user's active session from the database into the service's current-session fields
 * and recent features, or records an event and returns if none exists. It then marks the session
 * STOPPING, stops audio and finalizes it. Any non-cancellation failure goes to
 * finalizeFailedSession instead, and finishAndStop runs last in every case.
 */
package com.fenritia.cloudsleep.sleepmonitor

import android.content.Context
import kotlinx.coroutines.CancellationException

internal suspend fun SleepMonitorService.stopMonitoring(wasRunning: Boolean, discard: Boolean, reason: SleepStopReason) {
    var noteSaved = false
    var finished = false
    var stoppedAt = System.currentTimeMillis()
    try {
        if (!wasRunning) {
            // A blank stored user id is treated as missing and falls back to the database default
            // user.
            val userId = getSharedPreferences("sleep_monitor_runtime", Context.MODE_PRIVATE).getString("session_user_id", null)
                ?.ifBlank { null }
                ?: database.defaultUserId()
            val session = database.sleepDao().findActiveSession(userId)
            if (session != null) {
                currentSleepSessionId = session.id
                currentMonitorSessionKey = session.monitorSessionKey
                currentSessionStart = session.startTime
                currentSessionNoteContent = session.noteContent
                // An unrecognized stored type name is resolved again from the start time and the
                // current time.
                currentSessionType = runCatching { SleepSessionType.valueOf(session.sessionType) }
                    .getOrElse { SessionTypeResolver.resolve(session.startTime, System.currentTimeMillis()) }
                // Undecodable features JSON yields an empty list rather than failing the stop.
                val features = runCatching {
                    json.decode(Array<AudioFeatureSample>::class.java, session.featuresJson)?.toList().orEmpty()
                }.getOrDefault(emptyList())
                synchronized(recentFeatures) {
                    recentFeatures.clear()
                    recentFeatures += features
                }
            } else {
                recordEvent("stop_failed_no_active_session", mapOf("discard" to discard, "reason" to reason))
                finished = true
                // Returning here still passes through finally, so finishAndStop runs with finished
                // set to true.
                return
            }
        }
        database.sleepDao().upsertSession(monitorStatus(status = SleepMonitorStatus.STOPPING, reason = reason))
        audioRecord?.let { stopAudioRecording(it) }
        audioJob?.cancel()
        stoppedAt = System.currentTimeMillis()
        finalizeActiveSession(stoppedAt, discard, reason, false)
        finished = true
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still cancels; finally runs regardless.
        throw e
    } catch (e: Throwable) {
        // If the failure came before audio was stopped, stoppedAt still holds the time taken on
        // entry.
        val saved = finalizeFailedSession(stoppedAt, discard, reason, e)
        finished = saved
        noteSaved = saved
    } finally {
        finishAndStop(finished, noteSaved)
    }
}
