package com.fenritia.cloudsleep.sleepmonitor

import com.fenritia.cloudsleep.sleepmonitor.db.AudioClip
import com.fenritia.cloudsleep.sleepmonitor.db.MotionEpochEntity
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.util.Calendar
import java.util.UUID

enum class SleepMonitorStatus { CALIBRATING, MONITORING, STOPPING, COMPLETED, FAILED, REMOVED }

enum class SleepStopReason { USER_STOPPED, AUTO_WAKE_CONFIRMED, RUNTIME_LOST_TOO_OLD, RUNTIME_LOST_RECOVERABLE, SERVICE_UNAVAILABLE }

enum class SleepSessionType { NIGHT, NAP }

enum class SleepMonitorRuntimeState { CALIBRATION, MONITORING }

enum class SleepStage { AWAKE, RESTLESS, REM, LIGHT, DEEP }

object SleepMonitorRecoveryPolicy {
    enum class Action { RESUME, FINALIZE_RECOVERABLE, FINALIZE_TOO_OLD }
}

/** A session begun between 09:00 and 18:00 is a nap, any other a night. */
object SessionTypeResolver {
    fun resolve(startMs: Long, nowMs: Long): SleepSessionType {
        val hour = Calendar.getInstance().apply { timeInMillis = startMs }.get(Calendar.HOUR_OF_DAY)
        return if (hour in 9..17 && nowMs - startMs < 4 * 3_600_000L) SleepSessionType.NAP else SleepSessionType.NIGHT
    }
}

/** What the microphone and the motion sensor gave over one feature window (FEATURE_WINDOW_MS). */
data class AudioFeatureSample(
    val startTime: Long,
    val endTime: Long,
    val audioActivityRatio: Double,
    val nonSnoreActiveRatio: Double,
    val snoreSeconds: Double,
    val speechCount: Int,
    val otherEventCount: Int,
    val noiseCount: Int,
    val motionActivityCount: Int,
    val motionMeanChange: Double,
    val motionPeakChange: Double,
    val gyroActivityScore: Double,
    val flags: List<String>,
    val accelStrongCount: Int,
) {
    val timestamp: Long get() = startTime
    val motionCount: Int get() = motionActivityCount
}

/** One closed motion epoch of the accelerometer. */
data class MotionEpoch(
    val startTime: Long,
    val endTime: Long,
    val activityCount: Int,
    val meanChange: Double,
    val peakChange: Double,
) {
    fun toEntity(sessionId: String) = MotionEpochEntity(
        UUID.randomUUID().toString(), sessionId, startTime, endTime, activityCount, meanChange, peakChange, 0.0, activityCount >= 10,
    )
}

fun MotionEpochEntity.toMotionEpoch() = MotionEpoch(startTime, endTime, activityCount, meanMagnitudeChange, peakMagnitudeChange)

/** The running service's state, saved with each checkpoint (sleep_runtime_checkpoint.payloadJson). */
data class PersistedRuntimeState(
    val runtimeState: String,
    val estimatedSleepOnsetAt: Long,
    val calibrationStartAt: Long,
    val calibrationEndAt: Long,
    val recentSoundCount: Int,
    val recentMotionCount: Int,
    val recentSnoreCount: Int,
    val lastSnoreAt: Long,
    val lastTalkAt: Long,
    val lowVolumeCount: Int,
    val highVolumeCount: Int,
    val lastEventAt: Long,
    val lastMotionAt: Long,
    val nextRetryAt: Long,
    val lastAudioDataAt: Long,
    val noiseFloor: Double,
    val peakLevel: Double,
    val ambientLevel: Double,
    val snoreCount: Int,
    val talkCount: Int,
    val sessionMode: String,
    val sessionWindow: Long,
    val sessionCursor: Long,
    val sessionMarker: Long,
)

/** JSON of the sleep monitor's rows. */
object JsonCodec {
    private val gson = Gson()

    fun <T> decode(type: Class<T>, json: String?): T? = if (json.isNullOrBlank()) null else gson.fromJson(json, type)

    fun encode(value: Any?): String = gson.toJson(value)
}

data class StageEpoch(val stage: SleepStage, val startTime: Long, val endTime: Long)

data class SleepAnalysis(val sleepOnsetTime: Long, val wakeTime: Long, val stages: List<StageEpoch>) {
    fun secondsIn(vararg stage: SleepStage): Int =
        (stages.filter { it.stage in stage }.sumOf { it.endTime - it.startTime } / 1000L).toInt()
}

/** Sleep analysis of a session's feature windows, and the parsing of the sleep API's answers. */
object ClipUploadHelper {
    private const val ONSET_QUIET_MS = 10 * 60_000L
    private const val CYCLE_MS = 90 * 60_000L

    private fun activity(f: AudioFeatureSample): Double =
        f.audioActivityRatio * 0.5 + (f.motionActivityCount / 20.0).coerceAtMost(1.0) * 0.5 + (f.speechCount.coerceAtMost(3)) * 0.1

    /**
     * Stages each window by its sound and motion (AWAKE, RESTLESS, LIGHT, DEEP, and REM for a quiet
     * window in the last quarter of a 90-minute cycle). Sleep begins with the first run of quiet
     * windows that lasts ten minutes; the wake time is the end of the last window asleep.
     */
    fun analyze(type: SleepSessionType, features: List<AudioFeatureSample>, startMs: Long, nowMs: Long): SleepAnalysis {
        val ordered = features.sortedBy { it.startTime }
        var onset = 0L
        var quietSince = -1L
        for (f in ordered) {
            if (activity(f) < 0.35) {
                if (quietSince < 0) quietSince = f.startTime
                if (f.endTime - quietSince >= ONSET_QUIET_MS) {
                    onset = quietSince
                    break
                }
            } else {
                quietSince = -1L
            }
        }
        if (onset <= 0L) return SleepAnalysis(0L, 0L, emptyList())
        val stages = ordered.filter { it.endTime > onset }.map { f ->
            val a = activity(f)
            val stage = when {
                a >= 0.6 -> SleepStage.AWAKE
                a >= 0.35 -> SleepStage.RESTLESS
                a >= 0.1 -> SleepStage.LIGHT
                (f.startTime - onset) % CYCLE_MS >= CYCLE_MS * 3 / 4 -> SleepStage.REM
                else -> SleepStage.DEEP
            }
            StageEpoch(stage, maxOf(f.startTime, onset), minOf(f.endTime, nowMs))
        }
        val wake = stages.lastOrNull { it.stage != SleepStage.AWAKE && it.stage != SleepStage.RESTLESS }?.endTime ?: onset
        return SleepAnalysis(onset, wake, stages)
    }

    fun analysisDetails(analysis: SleepAnalysis): Map<String, Any?> = mapOf(
        "sleepOnsetTime" to analysis.sleepOnsetTime,
        "wakeTime" to analysis.wakeTime,
        "stageCount" to analysis.stages.size,
        "deepSec" to analysis.secondsIn(SleepStage.DEEP),
        "lightSec" to analysis.secondsIn(SleepStage.LIGHT),
        "remSec" to analysis.secondsIn(SleepStage.REM),
    )

    /** How sure it is that the phone lies on the bed: the share of recent windows with motion data, less when the app is in front. */
    fun placementConfidence(nowMs: Long, features: List<AudioFeatureSample>, background: Boolean): Double {
        val recent = features.filter { nowMs - it.endTime <= 10 * 60_000L }
        if (recent.isEmpty()) return 0.0
        val withMotion = recent.count { "motion_missing" !in it.flags }.toDouble() / recent.size
        return if (background) withMotion else withMotion * 0.5
    }

    fun parseJson(text: String): JsonElement? = runCatching { JsonParser.parseString(text) }.getOrNull()

    /** The data of an answer of the sleep API; a refusal throws with its message. */
    fun parseResponse(text: String): JsonElement? {
        val root = JsonParser.parseString(text).asJsonObject
        val code = root.get("code")?.asInt ?: 200
        if (code != 200) throw IllegalStateException(root.get("msg")?.asString ?: "code $code")
        return root.get("data")
    }
}

/** The sound events after sleep onset that disturbed sleep (snoring does not count). */
object DisturbanceScorer {
    fun classify(sleepOnsetTime: Long, events: List<AudioClip>): List<AudioClip> =
        events.filter { it.timestamp >= sleepOnsetTime && it.eventType != "snore" }
}

/** One minute of evidence for the wake decision. */
data class WakeInputSnapshot(
    val sessionType: SleepSessionType,
    val nowMs: Long,
    val bucketStartTime: Long,
    val bucketEndTime: Long,
    val coverageMs: Long,
    val sleepOnsetTime: Long,
    val stageWakeScore: Double,
    val audioActivityRatio: Double,
    val nonSnoreActiveRatio: Double,
    val speechCount: Int,
    val noiseCount: Int,
    val disturbanceCount: Int,
    val snoreDominant: Boolean,
    val motionActivityCount: Int,
    val motionMeanChange: Double,
    val motionPeakChange: Double,
    val gyroActivityScore: Double,
    val accelStrong: Boolean,
    val placementConfidence: Double,
    val appForeground: Boolean,
    val foregroundContinuousMs: Long,
    val screenUnlocked: Boolean,
    val unlockContinuousMs: Long,
    val screenOn: Boolean,
    val screenSleepIntentRecent: Boolean,
    val nearWakeAlarm: Boolean,
    val nearPersonalWakeTime: Boolean,
    val selfPlaybackSuppressed: Boolean,
    val recordingInterruptedRecently: Boolean,
)

data class WakeDecision(
    val decisionState: String,
    val shouldStop: Boolean,
    val cancelled: Boolean,
    val cancellationReason: String?,
    val candidateWakeTime: Long,
    val qualifiedWakeTime: Long,
    val confirmedAt: Long,
    val confirmTier: Int,
    val evidenceMode: String,
    val wakeProbability: Double,
    val evidenceFamilies: List<String>,
    val audioStrongBucketCount: Int,
    val motionStrongBucketCount: Int,
    val combinedStrongBucketCount: Int,
    val diagnosticText: String,
)

/**
 * Decides, minute by minute, whether the sleeper has woken. A minute with strong evidence (sound
 * that is not snoring nor the app's own playback, strong motion, or the phone in use for two
 * minutes) makes a wake candidate; a snoring minute or two quiet minutes cancel it. A candidate is
 * confirmed after three strong minutes, or two near the wake alarm or the usual wake time.
 */
class WakeDecider {
    private var candidateAt = 0L
    private var lastBucket = 0L
    private var quietBuckets = 0
    private var audioStrong = 0
    private var motionStrong = 0
    private var combinedStrong = 0

    fun evaluate(s: WakeInputSnapshot): WakeDecision {
        val families = buildList {
            if (!s.selfPlaybackSuppressed && !s.snoreDominant && (s.nonSnoreActiveRatio >= 0.3 || s.speechCount >= 2)) add("audio")
            if (s.accelStrong) add("motion")
            if ((s.appForeground && s.foregroundContinuousMs >= 120_000L) || (s.screenUnlocked && s.unlockContinuousMs >= 120_000L)) add("device")
        }
        val newBucket = s.bucketStartTime != lastBucket
        lastBucket = s.bucketStartTime
        var cancelled = false
        var reason: String? = null
        if (families.isNotEmpty()) {
            quietBuckets = 0
            if (candidateAt == 0L) candidateAt = s.bucketStartTime
            if (newBucket) {
                if ("audio" in families) audioStrong++
                if ("motion" in families) motionStrong++
                combinedStrong++
            }
        } else if (candidateAt != 0L && newBucket && (s.snoreDominant || ++quietBuckets >= 2)) {
            cancelled = true
            reason = if (s.snoreDominant) "snoring" else "quiet"
            candidateAt = 0L
            audioStrong = 0
            motionStrong = 0
            combinedStrong = 0
            quietBuckets = 0
        }
        val needed = if (s.nearWakeAlarm || s.nearPersonalWakeTime) 2 else 3
        val confirmed = candidateAt != 0L && combinedStrong >= needed
        val probability = (combinedStrong.toDouble() / needed * 0.8 + s.stageWakeScore * 0.2).coerceIn(0.0, 1.0)
        return WakeDecision(
            decisionState = when { confirmed -> "CONFIRMED"; candidateAt != 0L -> "CANDIDATE"; else -> "ASLEEP" },
            shouldStop = confirmed,
            cancelled = cancelled,
            cancellationReason = reason,
            candidateWakeTime = candidateAt,
            qualifiedWakeTime = if (confirmed) candidateAt else 0L,
            confirmedAt = if (confirmed) s.nowMs else 0L,
            confirmTier = needed,
            evidenceMode = families.joinToString("+").ifEmpty { "none" },
            wakeProbability = probability,
            evidenceFamilies = families,
            audioStrongBucketCount = audioStrong,
            motionStrongBucketCount = motionStrong,
            combinedStrongBucketCount = combinedStrong,
            diagnosticText = "families=$families strong=$combinedStrong/$needed",
        )
    }
}
