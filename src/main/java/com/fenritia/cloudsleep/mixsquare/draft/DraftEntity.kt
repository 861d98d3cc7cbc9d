package com.fenritia.cloudsleep.mixsquare.draft

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * One saved mix-square draft (table `mix_square_draft`): the publish form as JSON, keyed by its
 * owner scope ("user:<id>" or "guest") and draft id. A scope holds one draft per identity key
 * ("post:<postId>" for an edited post, "draft:<draftId>" for a new one).
 */
@Entity(
    tableName = "mix_square_draft",
    primaryKeys = ["scope_id", "draft_id"],
    indices = [Index(value = ["scope_id", "identity_key"], unique = true)],
)
data class DraftEntity(
    @ColumnInfo(name = "scope_id") val scopeId: String,
    @ColumnInfo(name = "draft_id") val draftId: String,
    @ColumnInfo(name = "identity_key") val identityKey: String,
    @ColumnInfo(name = "source_post_id") val sourcePostId: String?,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "managed_cover_path") val managedCoverPath: String?,
    @ColumnInfo(name = "schema_version") val schemaVersion: Int,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
)
