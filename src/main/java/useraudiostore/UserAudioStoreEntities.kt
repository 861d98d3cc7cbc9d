package useraudiostore

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One picked file on its way to the server (table user_audio_upload_outbox). */
@Entity(tableName = "user_audio_upload_outbox")
data class UploadTask(
    @PrimaryKey @ColumnInfo(name = "outbox_id") val outboxId: String,
    @ColumnInfo(name = "owner_user_id") val ownerUserId: String,
    @ColumnInfo(name = "source_uri") val sourceUri: String,
    @ColumnInfo(name = "persisted_permission_flags") val persistedPermissionFlags: Long,
    @ColumnInfo(name = "source_mime_type") val sourceMimeType: String,
    @ColumnInfo(name = "source_file_name") val sourceFileName: String,
    @ColumnInfo(name = "source_size_bytes") val sourceSizeBytes: Long,
    @ColumnInfo(name = "duration_ms") val durationMs: Long,
    @ColumnInfo(name = "requested_name") val requestedName: String,
    @ColumnInfo(name = "idempotency_key") val idempotencyKey: String,
    @ColumnInfo(name = "asset_id") val assetId: String? = null,
    @ColumnInfo(name = "asset_version") val assetVersion: Long? = null,
    @ColumnInfo(name = "upload_protocol") val uploadProtocol: String,
    @ColumnInfo(name = "upload_session_id") val uploadSessionId: String? = null,
    @ColumnInfo(name = "multipart_upload_id") val multipartUploadId: String? = null,
    @ColumnInfo(name = "object_key") val objectKey: String? = null,
    @ColumnInfo(name = "session_expires_at") val sessionExpiresAt: Long? = null,
    @ColumnInfo(name = "part_size_bytes") val partSizeBytes: Long = 0,
    @ColumnInfo(name = "part_checkpoints_json") val partCheckpointsJson: String = "[]",
    @ColumnInfo(name = "uploaded_bytes") val uploadedBytes: Long = 0,
    @ColumnInfo(name = "state") val state: String,
    @ColumnInfo(name = "attempt_count") val attemptCount: Long = 0,
    @ColumnInfo(name = "error_code") val errorCode: String? = null,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
) {
    /** Whether the row is settled: all its bytes sent, or no longer to be sent. */
    fun contentEquals(): Boolean = uploadedBytes >= sourceSizeBytes || state !in outbox.OutboxStates.active
}

/** The last list the server gave one account, as it came (table user_audio_snapshot). */
@Entity(tableName = "user_audio_snapshot")
data class UserAudioSnapshotEntity(
    @PrimaryKey @ColumnInfo(name = "owner_user_id") val ownerUserId: String,
    @ColumnInfo(name = "raw_json") val rawJson: String,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
)
