/*
 * Declares the Room queries for the mix_square_draft table. Every query filters by scope_id, so an
 * owner reaches only its own rows.
 */
package com.fenritia.cloudsleep.mixsquare.draft

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** The `mix_square_draft` table: drafts of one owner scope, newest first. */
@Dao
interface MixSquareDraftDao {
    /**
     * With REPLACE, SQLite deletes any row that collides on the primary key or on the unique
     * (scope_id, identity_key) index, then inserts the new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: DraftEntity)

    @Query("SELECT * FROM mix_square_draft WHERE scope_id = ? AND draft_id = ?")
    suspend fun findByDraftId(scopeId: String, draftId: String): DraftEntity?

    @Query("SELECT * FROM mix_square_draft WHERE scope_id = ? AND identity_key = ?")
    suspend fun findByIdentityKey(scopeId: String, identityKey: String): DraftEntity?

    @Query("SELECT * FROM mix_square_draft WHERE scope_id = ? ORDER BY updated_at DESC")
    suspend fun listByScope(scopeId: String): List<DraftEntity>

    @Query("DELETE FROM mix_square_draft WHERE scope_id = ? AND draft_id = ?")
    suspend fun delete(scopeId: String, draftId: String): Int
}
