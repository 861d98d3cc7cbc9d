/*
 * Writes one PendingPlayProgress as a pending_play_progress row keyed by owner, through the
 * store's writable database.
 */
package com.fenritia.cloudsleep.timetraker

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/** Insert-or-replace one progress row under [ownerKey]; returns whether the row was written. */
internal suspend fun enqueuePendingPlayProgress(
    store: SqlitePendingPlayProgressStore,
    ownerKey: String,
    request: PendingPlayProgress,
): Boolean {
    val values = ContentValues().apply {
        put("owner_key", ownerKey)
        put("event_id", request.eventId)
        put("session_id", request.sessionId)
        put("device_id", request.deviceId)
        put("started_at", request.startedAt)
        put("ended_at", request.endedAt)
        put("effective_seconds", request.effectiveSeconds)
        // The flag is stored as 1 or 0, and the loader reads only 1 back as true.
        put("is_final", if (request.isFinal) 1 else 0)
    }
    // CONFLICT_REPLACE replaces any row that clashes on a unique constraint, and the -1 failure
    // result becomes false.
    return store.helper.writableDatabase.insertWithOnConflict(
        "pending_play_progress",
        null,
        values,
        SQLiteDatabase.CONFLICT_REPLACE,
    ) != -1L
}
