package com.fenritia.cloudsleep.sleepmonitor.db

/** One night (or nap) of sleep monitoring: table sleep_monitor_session. */
data class SleepSession(
    val sessionId: String,
    val userId: String,
    val sessionType: String,
    val status: String,
    val startTime: Long,
    val endTime: Long = 0L,
    val estimatedSleepOnsetTime: Long = 0L,
    val estimatedWakeTime: Long = 0L,
    val deepSleepSec: Int = 0,
    val coreSleepSec: Int = 0,
    val remSleepSec: Int = 0,
    val awakeSec: Int = 0,
    val sleepScore: Int = 0,
    val sleepEfficiency: Double = 0.0,
    val audioQualityScore: Int = 0,
    val stopReason: String = "",
    val featureJson: String = "[]",
    val stageEpochJson: String = "[]",
    val stageAlgorithmVersion: Int = 1,
    val audioClassifierVersion: Int = 1,
    val syncState: String = "PENDING",
    val updatedAt: Long = System.currentTimeMillis(),
    /** "local" for a night of this table; "cloud" for one the server keeps and this device lacks. */
    val source: String = "local",
) {
    val id: String get() = sessionId
    val startTimeMillis: Long get() = startTime
    val endTimeMillis: Long get() = endTime
    val createdAtMillis: Long get() = updatedAt
    val startedAt: Long get() = startTime
    val estimatedSleepOnsetAt: Long get() = estimatedSleepOnsetTime
    val featuresJson: String get() = featureJson
    val lastActivityAt: Long get() = updatedAt
    val monitorSessionKey: String get() = sessionId
    val sessionMode: String get() = sessionType
    val noteContent: String get() = ""
}

/** A sound event heard during a session, with its recorded clip: table sleep_audio_event. */
data class AudioClip(
    val eventId: String,
    val sessionId: String,
    val eventType: String,
    val startTime: Long,
    val endTime: Long,
    val confidence: Double,
    val peakDb: Double,
    val clipPath: String,
    val clipStartTime: Long,
    val clipEndTime: Long,
    val clipDurationMs: Long,
    val clipFileSizeBytes: Long,
    val clipPeakDb: Double,
    val uploadStatus: String = "PENDING",
    val uploadError: String = "",
    val removedAt: Long = 0L,
    val retryCount: Int = 0,
    val nextRetryAt: Long = 0L,
    val uploadedAt: Long = 0L,
    val fileSha256: String = "",
    val objectKey: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
) {
    val timestamp: Long get() = startTime
    /** The clip's file, or "cloud://<eventId>" for a clip that only the server keeps. */
    val fileName: String get() = clipPath
}

/** A sound event whose clip was not kept, and why: table sleep_audio_clip_skip. */
data class AudioClipSkipEntity(
    val skipId: String,
    val eventId: String,
    val sessionId: String,
    val userId: String,
    val eventType: String,
    val eventStartTime: Long,
    val eventDurationMs: Long,
    val reasonCode: String,
    val reasonText: String,
    val confidence: Double,
    val peakDb: Double,
    val createdAt: Long,
)

/** The phone used during a session (screen, unlock): table sleep_device_interaction. */
data class DeviceInteractionEntity(
    val eventId: String,
    val sessionId: String,
    val userId: String,
    val eventType: String,
    val timestamp: Long,
    val confidence: Double,
    val source: String,
    val createdAt: Long,
)

/** The motion of one epoch: table sleep_motion_epoch. */
data class MotionEpochEntity(
    val epochId: String,
    val sessionId: String,
    val startTime: Long,
    val endTime: Long,
    val activityCount: Int,
    val meanMagnitudeChange: Double,
    val peakMagnitudeChange: Double,
    val gyroActivityScore: Double,
    val isSignificantMotion: Boolean,
) {
    val timestamp: Long get() = startTime
}

/** A removal still to be told to the server: table sleep_remove_operation. */
data class PendingUpload(
    val operationId: String,
    val userId: String,
    val targetType: String,
    val targetId: String,
    val reason: String,
    val createdAt: Long,
    val lastAttemptAt: Long = 0L,
    val syncedAt: Long = 0L,
    val retryCount: Int = 0,
    val syncError: String = "",
)

/** The running service's state, to resume after the process dies: table sleep_runtime_checkpoint. */
data class RuntimeCheckpointEntity(
    val sessionId: String,
    val userId: String,
    val payloadJson: String,
    val updatedAt: Long,
)

/** What the report reminder reads of a session. */
data class SessionSummary(
    val startMs: Long,
    val endMs: Long,
    val lightMs: Long,
    val deepMs: Long,
    val remMs: Long,
    val pausedAtMs: Long,
    val resumedAtMs: Long,
    val type: String,
)
