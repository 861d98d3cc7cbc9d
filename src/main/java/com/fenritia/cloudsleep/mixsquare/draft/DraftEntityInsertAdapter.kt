/*
 * Maps each DraftEntity onto Room's prepared INSERT for the mix_square_draft table. The nine
 * placeholders are bound by 1-based index, in the same order as the column list. The two nullable
 * fields, source post id and managed cover path, are written as SQL NULL when absent.
 */
package com.fenritia.cloudsleep.mixsquare.draft

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class DraftEntityInsertAdapter : EntityInsertAdapter<DraftEntity>() {
    /**
     * On a key conflict, OR REPLACE deletes the old row and inserts this one instead of failing.
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `mix_square_draft` (`scope_id`,`draft_id`,`identity_key`,`source_post_id`,`payload_json`,`managed_cover_path`,`schema_version`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: DraftEntity) {
        statement.bindText(1, entity.scopeId)
        statement.bindText(2, entity.draftId)
        statement.bindText(3, entity.identityKey)
        // Copied to a local first, so the null check and the bind read the same value.
        val _tmpSourcePostId = entity.sourcePostId
        if (_tmpSourcePostId == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpSourcePostId)
        }
        statement.bindText(5, entity.payloadJson)
        val _tmpManagedCoverPath = entity.managedCoverPath
        if (_tmpManagedCoverPath == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmpManagedCoverPath)
        }
        // The schema version is widened to Long, because integer columns bind only through
        // bindLong.
        statement.bindLong(7, entity.schemaVersion.toLong())
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
    }
}
