package com.fenritia.cloudsleep.sleepmonitor.db

import kotlinx.coroutines.flow.Flow

/** The sleep monitor's reads and writes. Sessions that are still running have one of [ACTIVE_STATUSES]. */
interface SleepMonitorDao {
    suspend fun upsertSession(session: SleepSession)

    suspend fun getSession(sessionId: String, userId: String): SleepSession?

    /** The user's newest session (any status); the device is this one, whose database it is. */
    suspend fun getLatestSession(userId: String, deviceId: String): SleepSession?

    suspend fun findActiveSession(userId: String): SleepSession?

    suspend fun getActiveSession(userId: String): SleepSession? = findActiveSession(userId)

    /** The user's active session (null when none runs), as it changes. */
    fun observeSession(userId: String): Flow<SleepSession?>

    suspend fun sessionsInRange(start: Long, end: Long, userId: String): List<SleepSession>

    /** Completed sessions not yet sent to the server. */
    suspend fun pendingSessions(userId: String): List<SleepSession>

    suspend fun markSessionSynced(sessionId: String, updatedAt: Long)

    suspend fun findLatest(sessionId: String, userId: String): SessionSummary?

    suspend fun insertClip(clip: AudioClip)

    /** The session's sound events that are not removed, oldest first. */
    suspend fun getEvents(sessionId: String): List<AudioClip>

    suspend fun eventsForSession(sessionId: String): List<AudioClip> = getEvents(sessionId)

    /** The session's clips as the report shows them beside its stages. */
    suspend fun stagesFor(sessionId: String): List<AudioClip> = getEvents(sessionId)

    /** The session's clip files that are on this device. */
    suspend fun findClipFiles(sessionId: String): List<String> =
        getEvents(sessionId).map { it.clipPath }.filter { java.io.File(it).isFile }

    suspend fun markClipUploaded(eventId: String, objectKey: String, uploadedAt: Long)

    suspend fun getMotionEpochs(sessionId: String): List<MotionEpochEntity>

    suspend fun getRuntimeCheckpoint(sessionId: String): RuntimeCheckpointEntity?

    suspend fun deleteRuntimeCheckpoint(sessionId: String)

    /** Saves the session with its checkpoint and what was sampled since, in one transaction. */
    suspend fun writeRuntimeCheckpoint(
        session: SleepSession,
        checkpoint: RuntimeCheckpointEntity,
        motionEpochs: List<MotionEpochEntity>,
        interactions: List<DeviceInteractionEntity>,
        skips: List<AudioClipSkipEntity>,
    )

    /** Marks the clip removed and queues the removal for the server, in one transaction. */
    suspend fun removeClipAndTombstone(eventId: String, operation: PendingUpload, updatedAt: Long)

    companion object {
        val ACTIVE_STATUSES = listOf("CALIBRATING", "MONITORING", "STOPPING")
    }
}
