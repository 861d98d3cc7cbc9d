/*
 * Restores a sleep monitoring session when the service starts, then runs the audio capture loop.
 * It loads the latest persisted session for the service's owner and device. If that session has
 * already ended, the service stops itself. If the session was interrupted, it is finalized with
 * offline analysis. Otherwise the service's fields are rebuilt from the session row, its runtime
 * checkpoint, recent motion epochs and stored events. Resuming marks the session alive, restarts
 * capture, resets trackers and starts the event recorder, then calls startAudioCapture repeatedly
 * until capture ends without error, a terminal error finalizes the session, or the service stops.
 */
package com.fenritia.cloudsleep.sleepmonitor

import android.app.Service.STOP_FOREGROUND_REMOVE
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun restoreSessionAndRunCapture(
    service: SleepMonitorService,
    preferences: SharedPreferences,
    runtimeSessionId: String
) {
    val persisted = service.database.sleepDao().getLatestSession(
        service.ownerId,
        service.deviceId
    )
    // Only sessions in CALIBRATING, MONITORING or STOPPING are restored; any other stored status
    // means the session already ended, so the service tears itself down. A null session skips both
    // this branch and the restore block and goes on to capture with the service's current fields.
    if (persisted != null && persisted.status !in setOf("CALIBRATING", "MONITORING", "STOPPING")) {
        service.logDiagnostic(
            "session_restore_skipped",
            mapOf(
                "persistedStatus" to persisted.status,
                "persistedEndTime" to persisted.endTime,
                "persistedStopReason" to persisted.stopReason
            )
        )
        service.isRunning.set(false)
        service.releaseResources()
        service.stopForeground(STOP_FOREGROUND_REMOVE)
        service.stopSelf()
        return
    }
    // Set only when the elapsed-time decision below is not RESUME; it pairs the chosen action with
    // the timestamp later used as the session's end time.
    var interruptedRecovery: Pair<SleepMonitorRecoveryPolicy.Action, Long>? = null
    if (persisted != null) {
        service.sessionStartedAt = persisted.startTime
        // A stored type name that fails to parse is replaced by one resolved from the start time
        // and the current time.
        service.sessionType = runCatching { SleepSessionType.valueOf(persisted.sessionType) }
            .getOrElse { SessionTypeResolver.resolve(persisted.startTime, System.currentTimeMillis()) }
        service.sessionMode = persisted.sessionMode
        service.estimatedSleepOnsetAt = persisted.estimatedSleepOnsetAt
        // A decode failure gives null and leaves recentFeatures untouched, while a null decode
        // result becomes an empty list and so clears the buffer.
        val restoredFeatures = runCatching {
            service.jsonCodec.decode(Array<AudioFeatureSample>::class.java, persisted.featuresJson)
                ?.toList().orEmpty()
        }.getOrNull()
        if (restoredFeatures != null) {
            synchronized(service.recentFeatures) {
                service.recentFeatures.clear()
                service.recentFeatures.addAll(restoredFeatures)
            }
        }

        // A missing or undecodable checkpoint gives null, so the values copied from the session
        // row stay in place.
        val checkpoint = service.database.sleepDao()
            .getRuntimeCheckpoint(persisted.id)?.payloadJson?.let { encoded ->
                runCatching {
                    service.jsonCodec.decode(PersistedRuntimeState::class.java, encoded)
                }.getOrNull()
            }
        if (checkpoint != null) {
            // An unknown runtime state name falls back to CALIBRATION.
            service.runtimeState = runCatching {
                SleepMonitorRuntimeState.valueOf(checkpoint.runtimeState)
            }.getOrElse { SleepMonitorRuntimeState.CALIBRATION }
            // Overrides the onset value taken from the session row above.
            service.estimatedSleepOnsetAt = checkpoint.estimatedSleepOnsetAt
            service.calibrationStartAt = checkpoint.calibrationStartAt
            service.calibrationEndAt = checkpoint.calibrationEndAt
            service.recentSoundCount = checkpoint.recentSoundCount
            service.recentMotionCount = checkpoint.recentMotionCount
            service.recentSnoreCount = checkpoint.recentSnoreCount
            service.lastSnoreAt = checkpoint.lastSnoreAt
            service.lastTalkAt = checkpoint.lastTalkAt
            service.lowVolumeCount = checkpoint.lowVolumeCount
            service.highVolumeCount = checkpoint.highVolumeCount
            service.lastEventAt = checkpoint.lastEventAt
            service.lastMotionAt = checkpoint.lastMotionAt
            service.nextRetryAt = checkpoint.nextRetryAt
            // Keeps whichever audio timestamp is newer, the in-memory one or the checkpointed one.
            service.lastAudioDataAt = maxOf(service.lastAudioDataAt, checkpoint.lastAudioDataAt)
            // These five values are written together under stateLock so that code holding the same
            // lock sees a consistent set.
            synchronized(service.stateLock) {
                service.noiseFloor = checkpoint.noiseFloor
                service.peakLevel = checkpoint.peakLevel
                service.ambientLevel = checkpoint.ambientLevel
                service.snoreCount = checkpoint.snoreCount
                service.talkCount = checkpoint.talkCount
            }
            service.sessionMode = checkpoint.sessionMode
            service.sessionWindow = checkpoint.sessionWindow
            service.sessionCursor = checkpoint.sessionCursor
            service.sessionMarker = checkpoint.sessionMarker
        }
        // Only motion epochs from the last five minutes (300,000 ms) are kept in memory.
        val motionCutoff = System.currentTimeMillis() - 300_000L
        val retainedDeepEpochs = service.database.sleepDao()
            .getMotionEpochs(persisted.id)
            .asSequence()
            .filter { it.timestamp >= motionCutoff }
            .map { it.toMotionEpoch() }
            .toList()
        // motionEpochs is replaced under the recentFeatures lock, not under a lock of its own.
        synchronized(service.recentFeatures) {
            service.motionEpochs.clear()
            service.motionEpochs.addAll(retainedDeepEpochs)
        }
        // Takes a copy so the calculations below run without holding the lock.
        val features = synchronized(service.recentFeatures) {
            service.recentFeatures.toList()
        }
        val events = service.database.sleepDao().getEvents(persisted.id)
        // Replaces the checkpointed lastEventAt with the newest stored event, or 0 when there are
        // no events; lastMotionAt is likewise recomputed from features whose motionCount is above
        // zero.
        service.lastEventAt = events.maxOfOrNull { it.timestamp } ?: 0L
        service.lastMotionAt = features.filter { it.motionCount > 0 }.maxOfOrNull { it.timestamp } ?: 0L
        // The newest of five timestamps. For example, if audio is at 5,000, features at 7,000,
        // events at 6,000, lastActivityAt at 4,000 and endTime at 0, the result is 7,000.
        val latestDataAt = maxOf(
            service.lastAudioDataAt,
            features.maxOfOrNull { it.timestamp } ?: 0L,
            events.maxOfOrNull { it.timestamp } ?: 0L,
            persisted.lastActivityAt,
            persisted.endTime
        )
        // Prefer recorded data; fall back to the last session update, then to the start time.
        val lastKnownDataAt = when {
            // Example: with startTime 1,000, latestDataAt 0 and updatedAt 500, neither is later
            // than the start, so 1,000 is used.
            latestDataAt > persisted.startTime -> latestDataAt
            persisted.updatedAt > persisted.startTime -> persisted.updatedAt
            else -> persisted.startTime
        }
        // Resume within 20 minutes of the last data, finalize up to 18 hours, older sessions are too old.
        val action = if (persisted.status == "STOPPING") {
            // A session persisted as STOPPING is always finalized, however recent its data.
            SleepMonitorRecoveryPolicy.Action.FINALIZE_RECOVERABLE
        } else {
            // Clamped at zero so a timestamp later than the current clock counts as no elapsed
            // time. Examples: 15 minutes is 900,000 ms, within 1,200,000, so RESUME; 2 hours is
            // 7,200,000 ms, within 64,800,000, so FINALIZE_RECOVERABLE; 20 hours is 72,000,000 ms,
            // so FINALIZE_TOO_OLD.
            val elapsed = (System.currentTimeMillis() - lastKnownDataAt).coerceAtLeast(0L)
            when {
                elapsed <= 1_200_000L -> SleepMonitorRecoveryPolicy.Action.RESUME
                elapsed <= 64_800_000L -> SleepMonitorRecoveryPolicy.Action.FINALIZE_RECOVERABLE
                else -> SleepMonitorRecoveryPolicy.Action.FINALIZE_TOO_OLD
            }
        }
        if (action != SleepMonitorRecoveryPolicy.Action.RESUME) {
            interruptedRecovery = action to lastKnownDataAt
        }
        service.logDiagnostic(
            "session_state_restored",
            mapOf(
                "persistedStatus" to persisted.status,
                "persistedStartTime" to persisted.startTime,
                "persistedUpdatedAt" to persisted.updatedAt,
                "persistedEndTime" to persisted.endTime,
                "featureCount" to features.size,
                "eventCount" to events.size,
                "recentMotionEpochCount" to retainedDeepEpochs.size,
                "lastKnownDataAt" to lastKnownDataAt,
                "lastAudioDataAt" to service.lastAudioDataAt,
                "recoveryAction" to action,
                "runtimeState" to service.runtimeState,
                "estimatedSleepOnsetAt" to service.estimatedSleepOnsetAt
            )
        )
        // When resuming the very session this runtime was started for, nextRetryAt is pushed five
        // minutes ahead.
        if (action == SleepMonitorRecoveryPolicy.Action.RESUME &&
            runtimeSessionId == persisted.id
        ) {
            service.nextRetryAt = System.currentTimeMillis() + (5 * 60_000L)
        }
        // The persisted status is adopted only while running and not stopping; valueOf throws if
        // the stored name is not a SleepMonitorStatus constant.
        if (service.isRunning.get() && service.status != SleepMonitorStatus.STOPPING) {
            service.status = SleepMonitorStatus.valueOf(persisted.status)
        }
        // Stores the restored start time in preferences under "started_at".
        preferences.edit().putLong("started_at", service.sessionStartedAt).apply()
    }
    // Stops the runtime, cancels both jobs and finalizes with lastKnownDataAt as the end time; the
    // stop reason follows the action, TOO_OLD or RECOVERABLE.
    if (interruptedRecovery != null) {
        val (action, lastKnownDataAt) = interruptedRecovery
        service.isRunning.set(false)
        service.status = SleepMonitorStatus.STOPPING
        service.captureJob?.cancel()
        service.monitorJob?.cancel()
        val reason = if (action == SleepMonitorRecoveryPolicy.Action.FINALIZE_TOO_OLD) {
            SleepStopReason.RUNTIME_LOST_TOO_OLD
        } else {
            SleepStopReason.RUNTIME_LOST_RECOVERABLE
        }
        service.logDiagnostic(
            "interrupted_session_finalizing",
            mapOf(
                "recoveryAction" to action,
                "lastKnownDataAt" to lastKnownDataAt,
                "stopReason" to reason
            )
        )
        service.finalizeSession(lastKnownDataAt, reason, offlineAnalysis = true)
        return
    }
    // Returns without capturing if the service is no longer running or a stop began, including
    // during the restore above.
    if (!service.isRunning.get() || service.status == SleepMonitorStatus.STOPPING) {
        return
    }
    // Status and runtime state are reset to calibration unless the status is already CALIBRATING
    // or isPersistedStateStale returns true, in which case the restored values stand.
    if (service.status != SleepMonitorStatus.CALIBRATING &&
        !service.isPersistedStateStale(preferences)
    ) {
        service.status = SleepMonitorStatus.CALIBRATING
        service.runtimeState = SleepMonitorRuntimeState.CALIBRATION
    }
    service.markSessionAlive(System.currentTimeMillis())
    service.restartAudioCapture("")
    service.resetTrackers()
    service.eventRecorder.start(service.ownerId)
    // started records whether the last attempt got capture going; attempt counts consecutive
    // failed starts and drives the backoff.
    var started = false
    var attempt = 0
    while (service.isRunning.get() && service.status != SleepMonitorStatus.STOPPING) {
        if (started) {
            // The previous capture ran and ended; pause briefly before starting it again.
            delay(1_200L)
            if (!service.isRunning.get() || service.status == SleepMonitorStatus.STOPPING) break
        }
        val result = service.startAudioCapture()
        service.logDiagnostic(
            "audio_capture_attempt_finished",
            mapOf(
                "error" to result.error,
                "terminal" to result.terminal,
                "started" to result.started,
                "restartAttempt" to attempt,
                "status" to service.status
            )
        )
        // A null error ends the loop, since the capture finished without a fault.
        val error = result.error ?: break
        if (!service.isRunning.get() || service.status == SleepMonitorStatus.STOPPING) break
        // Each error pushes nextRetryAt to at least five minutes ahead; it is never moved earlier.
        service.nextRetryAt = maxOf(
            service.nextRetryAt,
            System.currentTimeMillis() + (5 * 60_000L)
        )
        // A terminal error is reported, the runtime is stopped, and the session is finalized as
        // SERVICE_UNAVAILABLE at the time returned by awaitRuntimeStop.
        if (result.terminal) {
            service.reportError(error)
            service.isRunning.set(false)
            service.status = SleepMonitorStatus.STOPPING
            service.captureJob?.cancel()
            service.monitorJob?.cancel()
            val stoppedAt = service.awaitRuntimeStop()
            service.finalizeSession(
                endedAt = stoppedAt,
                reason = SleepStopReason.SERVICE_UNAVAILABLE,
                offlineAnalysis = true
            )
            break
        }
        // A capture that started and then failed resets the backoff, so the next try waits only
        // the fixed 1.2 second pause.
        if (result.started) {
            started = true
            attempt = 0
        } else {
            val nextAttempt = attempt + 1
            // Backoff grows from attempt 0 to 3 as 2,000, 4,000, 8,000 and then 16,000 ms; because
            // the shift is capped at 3, the 60,000 ms limit is never reached.
            val delayMs = minOf(60_000L, (1L shl attempt.coerceIn(0, 3)) * 2_000L)
            Log.w(
                "SleepMonitorService",
                "Audio capture restart failed; retry=$nextAttempt delayMs=$delayMs error=$error"
            )
            service.logDiagnostic(
                "audio_capture_retry_scheduled",
                mapOf(
                    "attempt" to nextAttempt,
                    "delayMs" to delayMs,
                    "error" to error
                )
            )
            // delay is cancellable, so cancelling the coroutine ends the loop while it waits here.
            delay(delayMs)
            attempt = nextAttempt
            started = false
        }
    }
}
