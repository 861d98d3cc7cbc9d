/*
 * Runs the SQL for the outbox and snapshot tables by hand on Room's connections. Writes go through
 * performSuspending in a write transaction, with outbox inserts and updates passed to the imported
 * adapters. Reads prepare a statement, bind the owner or id and step through the rows, mapping
 * each outbox row with readTask. The queries filtered by state build one placeholder per state,
 * and outboxMetaItemsFlow ties its query to invalidation of the outbox table.
 */
package useraudiostore

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.fenritia.cloudsleep.useraudio.data.local.UploadTaskInsertAdapter
import com.fenritia.cloudsleep.useraudio.data.local.UploadTaskUpdateAdapter
import com.fenritia.cloudsleep.useraudio.data.local.UserAudioSnapshotInsertAdapter
import kotlinx.coroutines.flow.Flow

/** The upload outbox: rows are written through the adapter pieces, read by owner. */
class UploadTaskDao(private val db: RoomDatabase) {
    private val insertAdapter = UploadTaskInsertAdapter()
    private val updateAdapter = UploadTaskUpdateAdapter()

    /**
     * Writes run on a writable connection (isReadOnly false) inside a transaction, so each adapter
     * statement commits or rolls back as a whole.
     */
    suspend fun insert(task: UploadTask) = performSuspending(db, false, true) { insertAdapter.insert(it, task) }

    suspend fun update(task: UploadTask) = performSuspending(db, false, true) { updateAdapter.handle(it, task) }

    /**
     * Reads use a read-only connection without a transaction, and rows come back oldest first by
     * created_at.
     */
    suspend fun listByOwner(ownerUserId: String): List<UploadTask> = performSuspending(db, true, false) { connection ->
        connection.prepare("SELECT * FROM `user_audio_upload_outbox` WHERE `owner_user_id` = ? ORDER BY `created_at`").use { s ->
            s.bindText(1, ownerUserId)
            // Steps until no row is left, so an owner with no rows yields an empty list.
            buildList { while (s.step()) add(readTask(s)) }
        }
    }

    suspend fun delete(outboxId: String) = performSuspending(db, false, true) { connection ->
        connection.prepare("DELETE FROM `user_audio_upload_outbox` WHERE `outbox_id` = ?").use { s ->
            s.bindText(1, outboxId)
            // One step runs the delete; finding no matching row is not an error.
            s.step()
        }
    }

    suspend fun get(outboxId: String): UploadTask? = performSuspending(db, true, false) { connection ->
        connection.prepare("SELECT * FROM `user_audio_upload_outbox` WHERE `outbox_id` = ?").use { s ->
            s.bindText(1, outboxId)
            // outbox_id is the primary key, so there is at most one row, and null when there is
            // none.
            if (s.step()) readTask(s) else null
        }
    }

    /** The owner's rows in [states], oldest first. */
    suspend fun listBatch(ownerUserId: String, states: List<String>): List<UploadTask> =
        performSuspending(db, true, false) { connection -> selectByStates(connection, ownerUserId, states) }

    /**
     * Counts by loading the matching rows: three QUEUED rows and one UPLOADING row under the
     * active states give 4.
     */
    suspend fun countByStates(ownerUserId: String, states: List<String>): Int = listBatch(ownerUserId, states).size

    /** The owner's rows, again after each change of the table. */
    fun outboxMetaItemsFlow(ownerUserId: String): Flow<List<UploadTask>> =
        createFlow(db, false, arrayOf("user_audio_upload_outbox")) { connection ->
            connection.prepare("SELECT * FROM `user_audio_upload_outbox` WHERE `owner_user_id` = ? ORDER BY `created_at`").use { s ->
                s.bindText(1, ownerUserId)
                buildList { while (s.step()) add(readTask(s)) }
            }
        }

    /** Drops the owner's rows in [states]. */
    suspend fun deleteByStates(ownerUserId: String, states: List<String>) = performSuspending(db, false, true) { connection ->
        connection.prepare("DELETE FROM `user_audio_upload_outbox` WHERE `owner_user_id` = ? AND `state` IN (${states.joinToString(",") { "?" }})").use { s ->
            s.bindText(1, ownerUserId)
            // The owner is parameter 1, so states bind from 2: [QUEUED, UPLOADING] builds ?,? and
            // binds the states at 2 and 3, and the number of placeholders must match states.
            states.forEachIndexed { i, state -> s.bindText(i + 2, state) }
            s.step()
        }
    }

    private fun selectByStates(connection: androidx.sqlite.SQLiteConnection, ownerUserId: String, states: List<String>) =
        connection.prepare("SELECT * FROM `user_audio_upload_outbox` WHERE `owner_user_id` = ? AND `state` IN (${states.joinToString(",") { "?" }}) ORDER BY `created_at`").use { s ->
            s.bindText(1, ownerUserId)
            states.forEachIndexed { i, state -> s.bindText(i + 2, state) }
            buildList { while (s.step()) add(readTask(s)) }
        }

    /**
     * Finds columns by name, so the column order of SELECT * does not matter; !! sits only on
     * columns the schema declares NOT NULL, and nullable ones pass null through.
     */
    private fun readTask(s: SQLiteStatement): UploadTask {
        fun i(name: String) = getColumnIndexOrThrow(s, name)
        // Checked before reading, so a SQL NULL becomes null rather than a text or a number.
        fun text(name: String) = i(name).let { if (s.isNull(it)) null else s.getText(it) }
        fun long(name: String) = i(name).let { if (s.isNull(it)) null else s.getLong(it) }
        return UploadTask(
            outboxId = text("outbox_id")!!, ownerUserId = text("owner_user_id")!!, sourceUri = text("source_uri")!!,
            persistedPermissionFlags = long("persisted_permission_flags")!!, sourceMimeType = text("source_mime_type")!!,
            sourceFileName = text("source_file_name")!!, sourceSizeBytes = long("source_size_bytes")!!,
            durationMs = long("duration_ms")!!, requestedName = text("requested_name")!!,
            idempotencyKey = text("idempotency_key")!!, assetId = text("asset_id"), assetVersion = long("asset_version"),
            uploadProtocol = text("upload_protocol")!!, uploadSessionId = text("upload_session_id"),
            multipartUploadId = text("multipart_upload_id"), objectKey = text("object_key"),
            sessionExpiresAt = long("session_expires_at"), partSizeBytes = long("part_size_bytes")!!,
            partCheckpointsJson = text("part_checkpoints_json")!!, uploadedBytes = long("uploaded_bytes")!!,
            state = text("state")!!, attemptCount = long("attempt_count")!!, errorCode = text("error_code"),
            createdAt = long("created_at")!!, updatedAt = long("updated_at")!!,
        )
    }
}

/** The cached list of each account's audio. */
class UserAudioSnapshotDao(private val db: RoomDatabase) {
    private val insertAdapter = UserAudioSnapshotInsertAdapter()

    /**
     * Stored through the adapter inside a write transaction; whether an existing owner's row is
     * replaced is up to that adapter.
     */
    suspend fun save(snapshot: UserAudioSnapshotEntity) =
        performSuspending(db, false, true) { insertAdapter.insert(it, snapshot) }

    suspend fun get(ownerUserId: String): UserAudioSnapshotEntity? = performSuspending(db, true, false) { connection ->
        connection.prepare("SELECT `owner_user_id`, `raw_json`, `updated_at` FROM `user_audio_snapshot` WHERE `owner_user_id` = ?").use { s ->
            s.bindText(1, ownerUserId)
            // Read by position, matching the explicit column list of the SELECT: owner, raw_json,
            // updated_at.
            if (s.step()) UserAudioSnapshotEntity(s.getText(0), s.getText(1), s.getLong(2)) else null
        }
    }

    suspend fun delete(ownerUserId: String) = performSuspending(db, false, true) { connection ->
        connection.prepare("DELETE FROM `user_audio_snapshot` WHERE `owner_user_id` = ?").use { s ->
            s.bindText(1, ownerUserId)
            // Drops only this owner's snapshot, so other accounts' cached lists stay.
            s.step()
        }
    }
}
