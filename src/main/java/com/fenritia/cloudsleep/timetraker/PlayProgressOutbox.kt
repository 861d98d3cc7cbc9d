package com.fenritia.cloudsleep.timetraker

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fenritia.cloudsleep.utils.UserSession
import com.fenritia.cloudsleep.utils.ViewEffectsHelper

/** One block of played time waiting to be sent; times are ISO-8601 instants. */
data class PendingPlayProgress(
    val eventId: String,
    val sessionId: String,
    val deviceId: String,
    val startedAt: String,
    val endedAt: String,
    val effectiveSeconds: Int,
    val isFinal: Boolean,
)

/** A POST of [body] as JSON to [url]. */
data class PlayProgressRequest(val url: String, val body: Map<String, Any?>)

enum class PlayProgressUploadResult { SUCCESS, RETRYABLE_FAILURE, DROPPED_FAILURE, AUTH_FAILURE }

/** The outbox of play progress: the table pending_play_progress, one row per owner and event. */
class SqlitePendingPlayProgressStore(context: Context) {
    val helper: SQLiteOpenHelper = Helper(context.applicationContext)

    private class Helper(context: Context) : SQLiteOpenHelper(context, "play_progress_outbox.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE pending_play_progress (id INTEGER PRIMARY KEY AUTOINCREMENT, owner_key TEXT NOT NULL, " +
                    "event_id TEXT NOT NULL, session_id TEXT NOT NULL, device_id TEXT NOT NULL, started_at TEXT NOT NULL, " +
                    "ended_at TEXT NOT NULL, effective_seconds INTEGER NOT NULL, is_final INTEGER NOT NULL, " +
                    "UNIQUE (owner_key, event_id))",
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    suspend fun enqueue(ownerKey: String, progress: PendingPlayProgress) = enqueuePendingPlayProgress(this, ownerKey, progress)

    suspend fun load(ownerKey: String) = loadPendingPlayProgress(this, ownerKey)

    suspend fun remove(ownerKey: String, eventId: String) = removePendingPlayProgress(this, ownerKey, eventId)

    companion object {
        val columns = arrayOf(
            "id", "owner_key", "event_id", "session_id", "device_id", "started_at", "ended_at", "effective_seconds", "is_final",
        )
    }
}

/** The URL that queued play progress is still to be sent to ("" when nothing waits). */
object PendingPlayProgressStore {
    private const val KEY = "pending_play_progress_url"

    fun current(): String = ViewEffectsHelper.defaultMMKV.decodeString(KEY, "").orEmpty()

    fun set(url: String) {
        ViewEffectsHelper.defaultMMKV.encode(KEY, url)
    }

    fun clear() {
        ViewEffectsHelper.defaultMMKV.removeValueForKey(KEY)
    }
}

/** Takes sent (or refused) rows out of the outbox. */
object RemovalCoordinator {
    suspend fun remove(store: SqlitePendingPlayProgressStore, ownerKey: String, eventId: String) =
        store.remove(ownerKey, eventId)
}

/**
 * Sends the queued rows of one owner, oldest first. A sent row, and one the server refuses, leaves
 * the outbox; a network or server failure, or a refused sign-in, stops the batch with the rest kept.
 */
internal class OutboxBatchCoordinator(
    private val uploader: NetworkPlayProgressUploader,
    private val store: SqlitePendingPlayProgressStore,
    private val pendingUrlProvider: () -> String,
    private val sendAnalyticsJob: RemovalCoordinator,
) {
    suspend fun uploadPending(url: String, ownerKey: String = UserSession.currentUserId()): PlayProgressUploadResult {
        if (ownerKey.isBlank()) return PlayProgressUploadResult.AUTH_FAILURE
        var dropped = false
        for (row in store.load(ownerKey)) {
            val body = mapOf(
                "userId" to ownerKey,
                "eventId" to row.eventId,
                "sessionId" to row.sessionId,
                "deviceId" to row.deviceId,
                "startedAt" to row.startedAt,
                "endedAt" to row.endedAt,
                "effectiveSeconds" to row.effectiveSeconds,
                "isFinal" to row.isFinal,
            )
            when (val result = uploader.upload(PlayProgressRequest(url, body))) {
                PlayProgressUploadResult.SUCCESS -> sendAnalyticsJob.remove(store, ownerKey, row.eventId)
                PlayProgressUploadResult.DROPPED_FAILURE -> {
                    sendAnalyticsJob.remove(store, ownerKey, row.eventId)
                    dropped = true
                }
                else -> return result
            }
        }
        // Nothing of this owner waits any more: the pending URL is cleared unless it changed meanwhile.
        if (pendingUrlProvider() == url) PendingPlayProgressStore.clear()
        return if (dropped) PlayProgressUploadResult.DROPPED_FAILURE else PlayProgressUploadResult.SUCCESS
    }
}
