/*
 * Implements the sleep monitor DAO by hand on Room's connection API. Each method gets a connection
 * through performSuspending, reads rows with read or sessions, and writes with execute or with one
 * of the insert adapters held in the fields. Reads ask for a read-only connection outside a
 * transaction. Writes ask for a writable one inside a transaction, so the writes that take several
 * steps succeed or roll back together. observeSession alone uses createFlow, which reruns its
 * query whenever sleep_monitor_session changes. Columns are looked up by name, so rows map
 * whatever the column order.
 */
package com.fenritia.cloudsleep.sleepmonitor.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * [SleepMonitorDao] on Room 2.7's runtime: writes go through the *InsertAdapter classes, reads bind
 * their values as parameters.
 */
@Suppress("ClassName")
class SleepMonitorDao_Impl(private val db: RoomDatabase) : SleepMonitorDao {
    /**
     * Each adapter is built once with the DAO and reused by every write that inserts its entity.
     */
    private val sessionAdapter = SleepSessionInsertAdapter()
    private val clipAdapter = AudioClipInsertAdapter()
    private val skipAdapter = AudioClipSkipInsertAdapter()
    private val interactionAdapter = DeviceInteractionInsertAdapter()
    private val epochAdapter = MotionEpochInsertAdapter()
    private val removalAdapter = PendingUploadInsertAdapter()
    private val checkpointAdapter = RuntimeCheckpointInsertAdapter()

    override suspend fun upsertSession(session: SleepSession) = performSuspending(db, false, true) {
        sessionAdapter.insert(it, session)
    }

    override suspend fun getSession(sessionId: String, userId: String) = performSuspending(db, true, false) {
        sessions(it, "SELECT * FROM sleep_monitor_session WHERE sessionId = ? AND userId = ?", sessionId, userId).firstOrNull()
    }

    /**
     * Newest by startTime among all statuses, active ones included; null when the user has no
     * session.
     */
    override suspend fun getLatestSession(userId: String, deviceId: String) = performSuspending(db, true, false) {
        sessions(it, "SELECT * FROM sleep_monitor_session WHERE userId = ? ORDER BY startTime DESC LIMIT 1", userId).firstOrNull()
    }

    /**
     * The IN list is written out here and in observeSession, so a change to
     * SleepMonitorDao.ACTIVE_STATUSES must be copied into both queries by hand. When two sessions
     * are active, the one that started later is returned.
     */
    override suspend fun findActiveSession(userId: String) = performSuspending(db, true, false) {
        sessions(it, "SELECT * FROM sleep_monitor_session WHERE userId = ? AND status IN ('CALIBRATING','MONITORING','STOPPING') ORDER BY startTime DESC LIMIT 1", userId).firstOrNull()
    }

    /**
     * The flow watches the whole sleep_monitor_session table, so any write to it, even to another
     * user's row, reruns this query.
     */
    override fun observeSession(userId: String): Flow<SleepSession?> = createFlow(db, false, arrayOf("sleep_monitor_session")) {
        sessions(it, "SELECT * FROM sleep_monitor_session WHERE userId = ? AND status IN ('CALIBRATING','MONITORING','STOPPING') ORDER BY startTime DESC LIMIT 1", userId).firstOrNull()
    }

    /**
     * start is inclusive and end exclusive. For a day given as midnight to next midnight, a
     * session starting exactly at the next midnight falls into the next day. Only COMPLETED
     * sessions come back, newest first.
     */
    override suspend fun sessionsInRange(start: Long, end: Long, userId: String) = performSuspending(db, true, false) {
        sessions(it, "SELECT * FROM sleep_monitor_session WHERE userId = ? AND startTime >= ? AND startTime < ? AND status = 'COMPLETED' ORDER BY startTime DESC", userId, start, end)
    }

    /**
     * Oldest first, so the uploader sends nights in the order they happened.
     */
    override suspend fun pendingSessions(userId: String) = performSuspending(db, true, false) {
        sessions(it, "SELECT * FROM sleep_monitor_session WHERE userId = ? AND status = 'COMPLETED' AND syncState = 'PENDING' ORDER BY startTime", userId)
    }

    /**
     * Matches on sessionId alone, and stamps the row's updatedAt with the given time.
     */
    override suspend fun markSessionSynced(sessionId: String, updatedAt: Long) = performSuspending(db, false, true) {
        execute(it, "UPDATE sleep_monitor_session SET syncState = 'SYNCED', updatedAt = ? WHERE sessionId = ?", updatedAt, sessionId)
    }

    /**
     * A blank sessionId picks the user's completed session that ended last. Otherwise the named
     * session is returned only if it belongs to the user and is COMPLETED.
     */
    override suspend fun findLatest(sessionId: String, userId: String) = performSuspending(db, true, false) {
        val sql = if (sessionId.isBlank()) {
            "SELECT * FROM sleep_monitor_session WHERE userId = ? AND status = 'COMPLETED' ORDER BY endTime DESC LIMIT 1"
        } else {
            "SELECT * FROM sleep_monitor_session WHERE userId = ? AND status = 'COMPLETED' AND sessionId = ?"
        }
        // Arguments follow the placeholder order: userId first, then sessionId when one is given.
        val args = if (sessionId.isBlank()) arrayOf<Any>(userId) else arrayOf<Any>(userId, sessionId)
        // Stage seconds become milliseconds through a Long multiply, so 5400 core seconds give
        // lightMs 5,400,000 with no Int overflow. Core sleep is reported as light, and the pause
        // and resume times are always 0.
        sessions(it, sql, *args).firstOrNull()?.let { s ->
            SessionSummary(
                startMs = s.startTime,
                endMs = s.endTime,
                lightMs = s.coreSleepSec * 1000L,
                deepMs = s.deepSleepSec * 1000L,
                remMs = s.remSleepSec * 1000L,
                pausedAtMs = 0L,
                resumedAtMs = 0L,
                type = s.sessionType,
            )
        }
    }

    override suspend fun insertClip(clip: AudioClip) = performSuspending(db, false, true) {
        clipAdapter.insert(it, clip)
    }

    /**
     * removedAt = 0 keeps out clips hidden by removeClipAndTombstone. Clips with equal startTime
     * come back in no set order.
     */
    override suspend fun getEvents(sessionId: String) = performSuspending(db, true, false) {
        read(it, "SELECT * FROM sleep_audio_event WHERE sessionId = ? AND removedAt = 0 ORDER BY startTime", sessionId) { s, c ->
            AudioClip(
                s.getText(c("eventId")), s.getText(c("sessionId")), s.getText(c("eventType")), s.getLong(c("startTime")),
                s.getLong(c("endTime")), s.getDouble(c("confidence")), s.getDouble(c("peakDb")), s.getText(c("clipPath")),
                s.getLong(c("clipStartTime")), s.getLong(c("clipEndTime")), s.getLong(c("clipDurationMs")),
                s.getLong(c("clipFileSizeBytes")), s.getDouble(c("clipPeakDb")), s.getText(c("uploadStatus")),
                s.getText(c("uploadError")), s.getLong(c("removedAt")), s.getLong(c("retryCount")).toInt(),
                s.getLong(c("nextRetryAt")), s.getLong(c("uploadedAt")), s.getText(c("fileSha256")), s.getText(c("objectKey")),
                s.getLong(c("createdAt")), s.getLong(c("updatedAt")),
            )
        }
    }

    /**
     * The event is matched on eventId alone, and uploadedAt is also written as the row's
     * updatedAt.
     */
    override suspend fun markClipUploaded(eventId: String, objectKey: String, uploadedAt: Long) = performSuspending(db, false, true) {
        execute(it, "UPDATE sleep_audio_event SET uploadStatus = 'UPLOADED', objectKey = ?, uploadedAt = ?, updatedAt = ? WHERE eventId = ?", objectKey, uploadedAt, uploadedAt, eventId)
    }

    /**
     * isSignificantMotion is stored as an integer: 1 reads as true and any other value as false.
     */
    override suspend fun getMotionEpochs(sessionId: String) = performSuspending(db, true, false) {
        read(it, "SELECT * FROM sleep_motion_epoch WHERE sessionId = ? ORDER BY startTime", sessionId) { s, c ->
            MotionEpochEntity(
                s.getText(c("epochId")), s.getText(c("sessionId")), s.getLong(c("startTime")), s.getLong(c("endTime")),
                s.getLong(c("activityCount")).toInt(), s.getDouble(c("meanMagnitudeChange")), s.getDouble(c("peakMagnitudeChange")),
                s.getDouble(c("gyroActivityScore")), s.getLong(c("isSignificantMotion")) == 1L,
            )
        }
    }

    /**
     * Null when the session has no checkpoint; otherwise the first matching row.
     */
    override suspend fun getRuntimeCheckpoint(sessionId: String) = performSuspending(db, true, false) {
        read(it, "SELECT * FROM sleep_runtime_checkpoint WHERE sessionId = ?", sessionId) { s, c ->
            RuntimeCheckpointEntity(s.getText(c("sessionId")), s.getText(c("userId")), s.getText(c("payloadJson")), s.getLong(c("updatedAt")))
        }.firstOrNull()
    }

    override suspend fun deleteRuntimeCheckpoint(sessionId: String) = performSuspending(db, false, true) {
        execute(it, "DELETE FROM sleep_runtime_checkpoint WHERE sessionId = ?", sessionId)
    }

    override suspend fun writeRuntimeCheckpoint(
        session: SleepSession,
        checkpoint: RuntimeCheckpointEntity,
        motionEpochs: List<MotionEpochEntity>,
        interactions: List<DeviceInteractionEntity>,
        skips: List<AudioClipSkipEntity>,
    ) = performSuspending(db, false, true) {
        // All five writes share one transaction, so if any insert throws, none of the session,
        // checkpoint or sampled rows are kept.
        sessionAdapter.insert(it, session)
        checkpointAdapter.insert(it, checkpoint)
        epochAdapter.insert(it, motionEpochs)
        interactionAdapter.insert(it, interactions)
        skipAdapter.insert(it, skips)
    }

    override suspend fun removeClipAndTombstone(eventId: String, operation: PendingUpload, updatedAt: Long) =
        performSuspending(db, false, true) {
            // The same time goes into removedAt and updatedAt. A nonzero removedAt is what hides
            // the clip from getEvents, so an updatedAt of 0 would leave the clip listed.
            execute(it, "UPDATE sleep_audio_event SET removedAt = ?, updatedAt = ? WHERE eventId = ?", updatedAt, updatedAt, eventId)
            // The removal record is inserted in the same transaction, so a clip is never hidden
            // without a queued server removal, nor the other way round.
            removalAdapter.insert(it, operation)
        }

    /**
     * Runs the statement to its first step and ignores the result, which fits UPDATE and DELETE.
     * use closes the statement even when binding or stepping throws.
     */
    private fun execute(connection: SQLiteConnection, sql: String, vararg args: Any) {
        connection.prepare(sql).use { statement ->
            bindAll(statement, args)
            statement.step()
        }
    }

    /**
     * SQLite parameters are 1-based, hence i + 1. Long and Int bind as integers; anything else
     * binds as its toString text, so a Double or Boolean argument would be compared as text.
     */
    private fun bindAll(statement: SQLiteStatement, args: Array<out Any>) {
        args.forEachIndexed { i, arg ->
            when (arg) {
                is Long -> statement.bindLong(i + 1, arg)
                is Int -> statement.bindLong(i + 1, arg.toLong())
                else -> statement.bindText(i + 1, arg.toString())
            }
        }
    }

    private fun <T> read(
        connection: SQLiteConnection,
        sql: String,
        vararg args: Any,
        map: (SQLiteStatement, (String) -> Int) -> T,
    ): List<T> = connection.prepare(sql).use { statement ->
        bindAll(statement, args)
        // Looks up a column index by name on each call; getColumnIndexOrThrow throws when the
        // query lacks that column.
        val columns = { name: String -> getColumnIndexOrThrow(statement, name) }
        // step returns true once per row, so every row is mapped in query order; a query with no
        // rows gives an empty list.
        buildList { while (statement.step()) add(map(statement, columns)) }
    }

    /**
     * Maps a row to SleepSession by constructor position. source is not read from the row, so
     * every session from this table keeps its default "local".
     */
    private fun sessions(connection: SQLiteConnection, sql: String, vararg args: Any): List<SleepSession> =
        read(connection, sql, *args) { s, c ->
            SleepSession(
                s.getText(c("sessionId")), s.getText(c("userId")), s.getText(c("sessionType")), s.getText(c("status")),
                s.getLong(c("startTime")), s.getLong(c("endTime")), s.getLong(c("estimatedSleepOnsetTime")),
                s.getLong(c("estimatedWakeTime")), s.getLong(c("deepSleepSec")).toInt(), s.getLong(c("coreSleepSec")).toInt(),
                s.getLong(c("remSleepSec")).toInt(), s.getLong(c("awakeSec")).toInt(), s.getLong(c("sleepScore")).toInt(),
                s.getDouble(c("sleepEfficiency")), s.getLong(c("audioQualityScore")).toInt(), s.getText(c("stopReason")),
                s.getText(c("featureJson")), s.getText(c("stageEpochJson")), s.getLong(c("stageAlgorithmVersion")).toInt(),
                s.getLong(c("audioClassifierVersion")).toInt(), s.getText(c("syncState")), s.getLong(c("updatedAt")),
            )
        }
}
