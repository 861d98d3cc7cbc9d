/*
 * Reads every pending progress row stored under one owner key and maps each back into a
 * PendingPlayProgress, in ascending id order.
 */
package com.fenritia.cloudsleep.timetraker

/** Load all pending play progress rows under [ownerKey], in id order. */
internal suspend fun loadPendingPlayProgress(
    store: SqlitePendingPlayProgressStore,
    ownerKey: String,
): List<PendingPlayProgress> {
    // ownerKey is bound as a selection argument rather than spliced into the SQL, and use closes
    // the cursor even if mapping throws.
    store.helper.readableDatabase.query(
        "pending_play_progress",
        SqlitePendingPlayProgressStore.columns,
        "owner_key = ?",
        arrayOf(ownerKey),
        null,
        null,
        "id ASC",
    ).use { cursor ->
        return buildList {
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow fails if SqlitePendingPlayProgressStore.columns lacks a
                // field, and is_final becomes true only for exactly 1.
                add(
                    PendingPlayProgress(
                        eventId = cursor.getString(cursor.getColumnIndexOrThrow("event_id")),
                        sessionId = cursor.getString(cursor.getColumnIndexOrThrow("session_id")),
                        deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id")),
                        startedAt = cursor.getString(cursor.getColumnIndexOrThrow("started_at")),
                        endedAt = cursor.getString(cursor.getColumnIndexOrThrow("ended_at")),
                        effectiveSeconds = cursor.getInt(cursor.getColumnIndexOrThrow("effective_seconds")),
                        isFinal = cursor.getInt(cursor.getColumnIndexOrThrow("is_final")) == 1,
                    ),
                )
            }
        }
    }
}
