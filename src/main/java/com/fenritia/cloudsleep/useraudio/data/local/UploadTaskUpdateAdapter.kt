/*
 * Builds the Room update that rewrites every column of an outbox row, including outbox_id, and
 * finds the row by outbox_id. The bind method fills placeholders 1 to 25 in the same order as the
 * insert adapter, then fills 26 for the WHERE clause. Both 1 and 26 take entity.outboxId, so a
 * matched row keeps its key. If no row has that id, nothing is changed. If the update breaks a
 * constraint, OR ABORT stops it with an error.
 */
package com.fenritia.cloudsleep.useraudio.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import useraudiostore.UploadTask

internal class UploadTaskUpdateAdapter: EntityDeleteOrUpdateAdapter<UploadTask>() {
  /**
   * The SET list order must match bind indices 1 to 25. The 26th placeholder is the WHERE key.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `user_audio_upload_outbox` SET `outbox_id` = ?,`owner_user_id` = ?,`source_uri` = ?,`persisted_permission_flags` = ?,`source_mime_type` = ?,`source_file_name` = ?,`source_size_bytes` = ?,`duration_ms` = ?,`requested_name` = ?,`idempotency_key` = ?,`asset_id` = ?,`asset_version` = ?,`upload_protocol` = ?,`upload_session_id` = ?,`multipart_upload_id` = ?,`object_key` = ?,`session_expires_at` = ?,`part_size_bytes` = ?,`part_checkpoints_json` = ?,`uploaded_bytes` = ?,`state` = ?,`attempt_count` = ?,`error_code` = ?,`created_at` = ?,`updated_at` = ? WHERE `outbox_id` = ?"

  /**
   * Placeholders 1 to 25 are filled exactly as in UploadTaskInsertAdapter.bind, so any column
   * change has to be made in both adapters.
   */
  protected override fun bind(statement: SQLiteStatement, entity: UploadTask) {
    statement.bindText(1, entity.outboxId)
    statement.bindText(2, entity.ownerUserId)
    statement.bindText(3, entity.sourceUri)
    statement.bindLong(4, entity.persistedPermissionFlags)
    statement.bindText(5, entity.sourceMimeType)
    statement.bindText(6, entity.sourceFileName)
    statement.bindLong(7, entity.sourceSizeBytes)
    statement.bindLong(8, entity.durationMs)
    statement.bindText(9, entity.requestedName)
    statement.bindText(10, entity.idempotencyKey)
    // Nullable fields bind SQL NULL, which clears the stored value instead of keeping the old one.
    val _tmpAssetId: String? = entity.assetId
    if (_tmpAssetId == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpAssetId)
    }
    val _tmpAssetVersion: Long? = entity.assetVersion
    if (_tmpAssetVersion == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, _tmpAssetVersion)
    }
    statement.bindText(13, entity.uploadProtocol)
    val _tmpUploadSessionId: String? = entity.uploadSessionId
    if (_tmpUploadSessionId == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpUploadSessionId)
    }
    val _tmpMultipartUploadId: String? = entity.multipartUploadId
    if (_tmpMultipartUploadId == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpMultipartUploadId)
    }
    val _tmpObjectKey: String? = entity.objectKey
    if (_tmpObjectKey == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpObjectKey)
    }
    val _tmpSessionExpiresAt: Long? = entity.sessionExpiresAt
    if (_tmpSessionExpiresAt == null) {
      statement.bindNull(17)
    } else {
      statement.bindLong(17, _tmpSessionExpiresAt)
    }
    statement.bindLong(18, entity.partSizeBytes)
    statement.bindText(19, entity.partCheckpointsJson)
    statement.bindLong(20, entity.uploadedBytes)
    statement.bindText(21, entity.state)
    statement.bindLong(22, entity.attemptCount)
    val _tmpErrorCode: String? = entity.errorCode
    if (_tmpErrorCode == null) {
      statement.bindNull(23)
    } else {
      statement.bindText(23, _tmpErrorCode)
    }
    statement.bindLong(24, entity.createdAt)
    statement.bindLong(25, entity.updatedAt)
    // The WHERE key takes the same outboxId as placeholder 1, so this adapter can never move a row
    // to a different id.
    statement.bindText(26, entity.outboxId)
  }
}
