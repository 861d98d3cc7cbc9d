/*
 * Implements the draft DAO on Room's connection API. upsert hands the row to an insert adapter,
 * and delete prepares its own statement and reports how many rows changed. The three reads share
 * one query helper that binds string arguments in order and maps each result row to a DraftEntity.
 * Writes run through performSuspending as non-read-only transactions, and reads run read-only
 * without a transaction.
 */
package com.fenritia.cloudsleep.mixsquare.draft

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/** The DAO implementation Room's compiler would generate; inserts go through [DraftEntityInsertAdapter]. */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MixSquareDraftDao_Impl(
  __db: RoomDatabase,
) : MixSquareDraftDao {
  private val db: RoomDatabase = __db

  private val insertAdapterOfDraftEntity: DraftEntityInsertAdapter = DraftEntityInsertAdapter()

  /**
   * The insert runs inside a write transaction on a connection taken from the database.
   */
  public override suspend fun upsert(entity: DraftEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfDraftEntity.insert(_connection, entity)
  }

  public override suspend fun findByDraftId(scopeId: String, draftId: String): DraftEntity? =
      query("SELECT * FROM mix_square_draft WHERE scope_id = ? AND draft_id = ?", scopeId, draftId).firstOrNull()

  public override suspend fun findByIdentityKey(scopeId: String, identityKey: String): DraftEntity? =
      query("SELECT * FROM mix_square_draft WHERE scope_id = ? AND identity_key = ?", scopeId, identityKey).firstOrNull()

  public override suspend fun listByScope(scopeId: String): List<DraftEntity> =
      query("SELECT * FROM mix_square_draft WHERE scope_id = ? ORDER BY updated_at DESC", scopeId)

  /**
   * The result comes from getTotalChangedRows after the step. Because (scope_id, draft_id) is the
   * primary key, it is 1 when the row existed and 0 otherwise.
   */
  public override suspend fun delete(scopeId: String, draftId: String): Int {
    val _sql: String = "DELETE FROM mix_square_draft WHERE scope_id = ? AND draft_id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, scopeId)
        _stmt.bindText(2, draftId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Each vararg is bound at its position plus one, because SQLite parameters start at 1. Arguments
   * must follow the ?s in order; for example, findByDraftId binds scopeId to 1 and draftId to 2.
   */
  private suspend fun query(_sql: String, vararg args: String): List<DraftEntity> =
      performSuspending(db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      args.forEachIndexed { index, value -> _stmt.bindText(index + 1, value) }
      // Column indexes are looked up by name once, before stepping, and a missing column throws
      // here.
      val _cScope: Int = getColumnIndexOrThrow(_stmt, "scope_id")
      val _cDraft: Int = getColumnIndexOrThrow(_stmt, "draft_id")
      val _cIdentity: Int = getColumnIndexOrThrow(_stmt, "identity_key")
      val _cSource: Int = getColumnIndexOrThrow(_stmt, "source_post_id")
      val _cPayload: Int = getColumnIndexOrThrow(_stmt, "payload_json")
      val _cCover: Int = getColumnIndexOrThrow(_stmt, "managed_cover_path")
      val _cSchema: Int = getColumnIndexOrThrow(_stmt, "schema_version")
      val _cCreated: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _cUpdated: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _result: MutableList<DraftEntity> = mutableListOf()
      // step() returns false after the last row. With no rows the list stays empty, so the two
      // finders yield null through firstOrNull.
      while (_stmt.step()) {
        // Only source_post_id and managed_cover_path are checked with isNull, matching the two
        // nullable fields. schema_version is read as a long and narrowed to Int.
        _result.add(DraftEntity(
          _stmt.getText(_cScope),
          _stmt.getText(_cDraft),
          _stmt.getText(_cIdentity),
          if (_stmt.isNull(_cSource)) null else _stmt.getText(_cSource),
          _stmt.getText(_cPayload),
          if (_stmt.isNull(_cCover)) null else _stmt.getText(_cCover),
          _stmt.getLong(_cSchema).toInt(),
          _stmt.getLong(_cCreated),
          _stmt.getLong(_cUpdated),
        ))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The entity uses only text and integer columns, so no type converters are listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
