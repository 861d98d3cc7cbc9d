package com.fenritia.cloudsleep.timetraker

/** Remove a pending play progress row by eventId. Returns deleted row count. */
internal suspend fun removePendingPlayProgress(
    store: SqlitePendingPlayProgressStore,
    ownerKey: String,
    eventId: String,
): Int =
    store.helper.writableDatabase.delete(
        "pending_play_progress",
        "owner_key = ? AND event_id = ?",
        arrayOf(ownerKey, eventId),
    )
