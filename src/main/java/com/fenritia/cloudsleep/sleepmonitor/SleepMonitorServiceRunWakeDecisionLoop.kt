/*
 * Runs a loop for SleepMonitorService that, every 30 seconds, analyses the buffered sensor
 * features again and decides whether the sleeper has woken. Each pass copies the feature buffer,
 * resolves the session type, runs the sleep analysis, logs it, reschedules sampling and reports
 * the foreground state. It goes further only once the analysis has found a sleep onset. It then
 * folds the features that overlap the current minute into weighted totals and joins them with
 * screen, foreground, alarm, usual-wake-time and playback state in a WakeInputSnapshot for
 * wakeDecider. The decision's candidate time is stored on the service; a cancel clears it, and a
 * confirmed stop records the qualified time and ends monitoring.
 */
package com.fenritia.cloudsleep.sleepmonitor

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.fenritia.cloudsleep.service.ActivityFlags
import com.fenritia.cloudsleep.solmezo.SolmeZoStore
import kotlinx.coroutines.delay
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The loop ends only when running turns false, and each pass waits first, so the first evaluation
 * comes 30 seconds after the loop starts.
 */
internal suspend fun SleepMonitorService.runWakeDecisionLoop() {
    while (running.get()) {
        delay(30_000L)
        // Checks again after the wait so that a stop during the delay skips this pass; continue
        // then leaves the loop at the while test.
        if (!running.get()) continue
        refreshState()
        val features =
            synchronized(featureBuffer) {
                featureBuffer.toList()
            }
        val now = System.currentTimeMillis()
        sessionType = SessionTypeResolver.resolve(sessionStartMs, now)
        val analysis = ClipUploadHelper.analyze(sessionType, features, sessionStartMs, now)
        lastAnalysisMs = analysis.sleepOnsetTime
        logEvent(
            "live_analysis",
            ClipUploadHelper.analysisDetails(analysis) +
                mapOf(
                    "featureCount" to features.size,
                    "sessionType" to sessionType,
                    "runtimeState" to runtimeState,
                ),
        )
        scheduleSample(now)
        val appForeground =
            ProcessLifecycleOwner
                .get()
                .lifecycle
                .currentState
                .isAtLeast(Lifecycle.State.STARTED)
        onForegroundChanged(appForeground, now)
        // With no onset time there is nothing to wake from, so no wake inputs are built; the
        // analysis log, sampling and foreground update above still happen.
        if (analysis.sleepOnsetTime <= 0L) continue

        val placementConfidence = ClipUploadHelper.placementConfidence(now, features, !appForeground)
        val config = SolmeZoStore.load(this)
        // Floors now to the start of its minute, so 12:03:41.500 becomes 12:03:00.000.
        val currentMinute = now - now.mod(60_000L)
        val todayEvents =
            databaseProvider.sleepDao().eventsForSession(sessionId)
        val classifiedClips = DisturbanceScorer.classify(analysis.sleepOnsetTime, todayEvents)
        // Counts only the classified clips that fall after the start of this minute and no later
        // than now.
        val todayAnalyzedClips =
            classifiedClips.count { it.timestamp > currentMinute && it.timestamp <= now }
        // A since-value of zero means the state is not active, so its continuous duration is zero.
        val foregroundContinuousMs =
            if (foregroundSinceMs > 0L) now - foregroundSinceMs else 0L
        val screenUnlocked = unlockSinceMs > 0L
        val unlockContinuousMs = if (unlockSinceMs > 0L) now - unlockSinceMs else 0L
        val screenOn = screenOnSinceMs > 0L
        // True only when the screen went off after it last came on, and within the last two
        // minutes.
        val screenSleepIntentRecent =
            screenOffMs > screenOnSinceMs && now - screenOffMs in 0..120_000L
        // Offset from the alarm in minutes, wrapped into -720..720.
        val nearWakeAlarm =
            if (config.wakeEnabled) {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = now
                // Example: at 06:50 with wakeMinutes 420 the offset is -10, inside the window; at
                // 23:50 it is 1010 and wraps to -430, outside it.
                var offsetMinutes =
                    calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) - config.wakeMinutes
                if (offsetMinutes < -720) {
                    offsetMinutes += 1440
                } else if (offsetMinutes > 720) {
                    offsetMinutes -= 1440
                }
                // The window runs from 45 minutes before the alarm to three hours after it.
                offsetMinutes in -45..180
            } else {
                false
            }
        val nearPersonalWakeTime =
            if (priorWake.sampleCount >= 5 && priorWake.typicalWakeMinute >= 0) {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = now
                val diffMinutes =
                    abs(calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) - priorWake.typicalWakeMinute)
                // Distance around the clock: at 00:20 (20) against a typical 1410, diff is 1390
                // and min(1390, 50) = 50, which is within 90.
                min(diffMinutes, 1440 - diffMinutes) <= 90
            } else {
                false
            }
        val selfPlaybackSuppressed =
            synchronized(ActivityFlags.stateLock) {
                ActivityFlags.recordingActive || ActivityFlags.playbackActive
            }
        // Stays true until now passes suppressUntilMs.
        val recordingInterruptedRecently = now <= suppressUntilMs

        // Weights each feature by the share of it that falls into the current minute bucket.
        val bucketStart = now - now.mod(60_000L)
        var bucketEnd = bucketStart
        var coverageMs = 0L
        var motionActivityCount = 0
        var accelStrongCount = 0
        var snoreBucketCount = 0
        var motionPeakChange = 0.0
        var noiseCount = 0
        var audioActiveMs = 0.0
        var nonSnoreActiveMs = 0.0
        var snoreMs = 0.0
        var motionWeight = 0.0
        var motionMeanSum = 0.0
        var speechCount = 0
        var gyroSum = 0.0
        for (feature in features) {
            // Clips each feature to the span from the bucket start to now; features outside that
            // span are skipped.
            val overlapStart = max(bucketStart, feature.startTime)
            val overlapEnd = min(now, feature.endTime)
            if (overlapEnd > overlapStart) {
                // The duration is at least 1 ms, which keeps the division below defined for
                // zero-length features.
                val featureDurationMs = (feature.endTime - feature.startTime).coerceAtLeast(1L)
                val overlapMs = overlapEnd - overlapStart
                // Example: a 30 s feature with 12 s inside the bucket gets weight 0.4.
                val weight = (overlapMs.toDouble() / featureDurationMs).coerceIn(0.0, 1.0)
                bucketEnd = max(bucketEnd, overlapEnd)
                coverageMs += overlapMs
                // Activity ratios are weighted by overlap milliseconds so that dividing by
                // coverageMs later gives a time-weighted mean.
                audioActiveMs += feature.audioActivityRatio * overlapMs
                nonSnoreActiveMs += feature.nonSnoreActiveRatio * overlapMs
                snoreMs += feature.snoreSeconds * 1000.0 * weight
                // A snoring feature counts here only if at least a quarter of it lies inside the
                // bucket.
                if (feature.snoreSeconds > 0 && weight >= 0.25) {
                    snoreBucketCount++
                }
                // Counts are scaled and rounded per feature, for example 3 speech events × 0.4 =
                // 1.2, which adds 1.
                speechCount += (feature.speechCount * weight).roundToInt()
                (feature.otherEventCount * weight).roundToInt()
                noiseCount += (feature.noiseCount * weight).roundToInt()
                motionActivityCount += (feature.motionActivityCount * weight).roundToInt()
                motionMeanSum += feature.motionMeanChange * weight
                // The peak is the plain maximum over all overlapping features, with no weighting.
                motionPeakChange = max(motionPeakChange, feature.motionPeakChange)
                gyroSum += feature.gyroActivityScore * weight
                // Features flagged motion_missing add nothing to motionWeight, so the motion
                // averages count only features that carried motion data.
                if (!feature.flags.contains("motion_missing")) {
                    motionWeight += weight
                }
                accelStrongCount += (feature.accelStrongCount * weight).roundToInt()
            }
        }

        val inputSnapshot =
            if (coverageMs > 0L && bucketEnd > bucketStart) {
                val audioActivityRatio = (audioActiveMs / coverageMs).coerceIn(0.0, 1.0)
                val nonSnoreActiveRatio = (nonSnoreActiveMs / coverageMs).coerceIn(0.0, 1.0)
                val motionMeanChange = if (motionWeight > 0.0) motionMeanSum / motionWeight else 0.0
                val gyroActivityScore = if (motionWeight > 0.0) gyroSum / motionWeight else 0.0
                // Needs placement confidence of at least 0.65 and some motion data, and then any
                // one of the four motion thresholds.
                val accelStrong =
                    placementConfidence >= 0.65 &&
                        motionWeight > 0.0 &&
                        (
                            accelStrongCount >= 2 ||
                                motionActivityCount >= 20 ||
                                motionMeanChange >= 0.18 ||
                                motionPeakChange >= 0.55
                        )
                val nonSnoreAudioMs = (audioActiveMs - snoreMs).coerceAtLeast(0.0)
                // Example: snoreMs 6000 and audioActiveMs 8000 give nonSnore 2000 and a bar of
                // max(1000, 3000) = 3000, which passes if there is no speech, at most one noise
                // and no clip this minute.
                val snoreDominant =
                    snoreBucketCount > 0 &&
                        snoreMs >= max(1000.0, 1.5 * nonSnoreAudioMs) &&
                        speechCount == 0 &&
                        noiseCount <= 1 &&
                        todayAnalyzedClips == 0
                val lastStage = analysis.stages.lastOrNull()?.stage
                // Any other stage, or an analysis with no stages, scores 0.0.
                val stageWakeScore =
                    when (lastStage) {
                        SleepStage.AWAKE, SleepStage.RESTLESS -> 1.0
                        SleepStage.REM -> 0.7
                        SleepStage.LIGHT -> 0.4
                        else -> 0.0
                    }
                // Arguments are passed by position, so their order must match the
                // WakeInputSnapshot constructor.
                WakeInputSnapshot(
                    sessionType,
                    now,
                    bucketStart,
                    bucketEnd,
                    coverageMs,
                    analysis.sleepOnsetTime,
                    stageWakeScore,
                    audioActivityRatio,
                    nonSnoreActiveRatio,
                    speechCount,
                    noiseCount,
                    todayAnalyzedClips,
                    snoreDominant,
                    motionActivityCount,
                    motionMeanChange,
                    motionPeakChange,
                    gyroActivityScore,
                    accelStrong,
                    placementConfidence,
                    appForeground,
                    foregroundContinuousMs,
                    screenUnlocked,
                    unlockContinuousMs,
                    screenOn,
                    screenSleepIntentRecent,
                    nearWakeAlarm,
                    nearPersonalWakeTime,
                    selfPlaybackSuppressed,
                    recordingInterruptedRecently,
                )
            } else {
                null
            }
        // Logs why no inputs exist and skips the decision for this pass.
        if (inputSnapshot == null) {
            logEvent(
                "wake_input_unavailable",
                mapOf(
                    "featureCount" to features.size,
                    "analysisWakeTime" to analysis.wakeTime,
                    "minuteStart" to currentMinute,
                ),
            )
            continue
        }
        val decision = wakeDecider.evaluate(inputSnapshot)
        // Logs every snapshot field together with the whole decision outcome, so each pass can be
        // rebuilt from the log.
        logEvent(
            "wake_inference_decision",
            mapOf(
                "nowMs" to inputSnapshot.nowMs,
                "bucketStartTime" to inputSnapshot.bucketStartTime,
                "bucketEndTime" to inputSnapshot.bucketEndTime,
                "coverageMs" to inputSnapshot.coverageMs,
                "sleepOnsetTime" to inputSnapshot.sleepOnsetTime,
                "sessionType" to inputSnapshot.sessionType,
                "stageWakeScore" to inputSnapshot.stageWakeScore,
                "audioActivityRatio" to inputSnapshot.audioActivityRatio,
                "nonSnoreActiveRatio" to inputSnapshot.nonSnoreActiveRatio,
                "speechCount" to inputSnapshot.speechCount,
                "noiseCount" to inputSnapshot.noiseCount,
                "disturbanceCount" to inputSnapshot.disturbanceCount,
                "snoreDominant" to inputSnapshot.snoreDominant,
                "motionActivityCount" to inputSnapshot.motionActivityCount,
                "motionMeanChange" to inputSnapshot.motionMeanChange,
                "motionPeakChange" to inputSnapshot.motionPeakChange,
                "gyroActivityScore" to inputSnapshot.gyroActivityScore,
                "accelStrong" to inputSnapshot.accelStrong,
                "placementConfidence" to inputSnapshot.placementConfidence,
                "appForeground" to inputSnapshot.appForeground,
                "foregroundContinuousMs" to inputSnapshot.foregroundContinuousMs,
                "screenUnlocked" to inputSnapshot.screenUnlocked,
                "unlockContinuousMs" to inputSnapshot.unlockContinuousMs,
                "screenOn" to inputSnapshot.screenOn,
                "screenSleepIntentRecent" to inputSnapshot.screenSleepIntentRecent,
                "nearWakeAlarm" to inputSnapshot.nearWakeAlarm,
                "nearPersonalWakeTime" to inputSnapshot.nearPersonalWakeTime,
                "selfPlaybackSuppressed" to inputSnapshot.selfPlaybackSuppressed,
                "recordingInterruptedRecently" to inputSnapshot.recordingInterruptedRecently,
            ) +
                mapOf(
                    "decisionState" to decision.decisionState,
                    "shouldStop" to decision.shouldStop,
                    "cancelled" to decision.cancelled,
                    "cancellationReason" to decision.cancellationReason,
                    "candidateWakeTime" to decision.candidateWakeTime,
                    "qualifiedWakeTime" to decision.qualifiedWakeTime,
                    "confirmedAt" to decision.confirmedAt,
                    "confirmTier" to decision.confirmTier,
                    "evidenceMode" to decision.evidenceMode,
                    "wakeProbability" to decision.wakeProbability,
                    "evidenceFamilies" to decision.evidenceFamilies,
                    "audioStrongBucketCount" to decision.audioStrongBucketCount,
                    "motionStrongBucketCount" to decision.motionStrongBucketCount,
                    "combinedStrongBucketCount" to decision.combinedStrongBucketCount,
                    "diagnosticText" to decision.diagnosticText,
                ),
        )
        // Stored on every pass; a cancel below overwrites it with zero.
        candidateWakeMs = decision.candidateWakeTime
        scheduleSample(now)
        // A cancel clears the candidate and the consecutive hit count, then reschedules sampling
        // from the reset state.
        if (decision.cancelled) {
            candidateWakeMs = 0L
            consecutiveHits = 0
            scheduleSample(now)
        }
        if (decision.shouldStop) {
            // The qualified wake time is recorded before finishMonitoring runs with
            // AUTO_WAKE_CONFIRMED.
            qualifiedWakeMs = decision.qualifiedWakeTime
            finishMonitoring(false, SleepStopReason.AUTO_WAKE_CONFIRMED)
        }
    }
}
