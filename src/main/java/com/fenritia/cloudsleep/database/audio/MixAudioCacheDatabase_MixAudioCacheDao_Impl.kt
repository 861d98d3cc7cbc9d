/*
 * Implements MixAudioCacheDao on top of a RoomDatabase for the mix_audio_cache table. Writes go
 * through four statement adapters built once in init; each adapter holds one SQL text and binds an
 * entity's fields to it in the table's column order. Each read prepares its SQL per call, binds
 * its arguments, looks up column indexes by name, and maps each row into a MixAudioCache, setting
 * id after construction. Suspend methods run through performSuspending with read-only and
 * transaction flags. The LiveData and Flow queries re-run the full-table SELECT whenever
 * mix_audio_cache is reported as changed.
 */
package com.fenritia.cloudsleep.database.audio

import androidx.lifecycle.LiveData
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The database handed to the constructor is the only shared state; every adapter call and query
 * below runs against a connection taken from it.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MixAudioCacheDatabase_MixAudioCacheDao_Impl(
  __db: RoomDatabase,
) : MixAudioCacheDatabase.MixAudioCacheDao {
  /**
   * Passed to every performSuspending, performInTransactionSuspending and createFlow call and to
   * the invalidation tracker, so all operations share one database instance.
   */
  private val db: RoomDatabase

  /**
   * Used by insert and insertAll; with OR REPLACE, a row that conflicts with the new one is
   * removed and replaced rather than causing an error.
   */
  private val insertAdapterOfMixAudioCache: EntityInsertAdapter<MixAudioCacheDatabase.MixAudioCache>

  /**
   * Used by insertIgnore; with OR IGNORE, a conflicting row is left as it is and the new values
   * are dropped without an error.
   */
  private val insertIgnoreAdapterOfMixAudioCache:
      EntityInsertAdapter<MixAudioCacheDatabase.MixAudioCache>

  /**
   * Keyed on id alone, so only the entity's id matters for deletion.
   */
  private val deleteAdapterOfMixAudioCache:
      EntityDeleteOrUpdateAdapter<MixAudioCacheDatabase.MixAudioCache>

  /**
   * Used by update and updateAll; it rewrites every column of the row whose id matches the
   * entity's id.
   */
  private val updateAdapterOfMixAudioCache:
      EntityDeleteOrUpdateAdapter<MixAudioCacheDatabase.MixAudioCache>
  init {
    this.db = __db
    this.insertAdapterOfMixAudioCache = object :
        EntityInsertAdapter<MixAudioCacheDatabase.MixAudioCache>() {
      // nullif(?, 0) turns an id of 0 into NULL so the table can pick the key for a new row. For
      // example, id 0 binds NULL, while id 42 is stored as 42 and replaces any row already holding
      // 42.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `mix_audio_cache` (`owner_user_id`,`raw_json`,`updated_at`,`next_cursor`,`has_more`,`page_size`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))"

      // Parameter numbers follow the column list in the SQL: 1 owner_user_id through 6 page_size,
      // then 7 for the id fed to nullif.
      protected override fun bind(statement: SQLiteStatement, entity: MixAudioCacheDatabase.MixAudioCache) {
        statement.bindText(1, entity.ownerUserId)
        statement.bindText(2, entity.rawJson)
        statement.bindLong(3, entity.updatedAt)
        // A null cursor must be bound with bindNull, because bindText takes a non-null String.
        val _tmpNextCursor: String? = entity.nextCursor
        if (_tmpNextCursor == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpNextCursor)
        }
        // The Boolean is stored as integer 1 or 0. The readers below treat any nonzero value as
        // true.
        val _tmp: Int = if (entity.hasMore) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        // pageSize is an Int and is widened to Long for bindLong; readers narrow it back with
        // toInt.
        statement.bindLong(6, entity.pageSize.toLong())
        statement.bindLong(7, entity.id)
      }
    }
    this.insertIgnoreAdapterOfMixAudioCache = object :
        EntityInsertAdapter<MixAudioCacheDatabase.MixAudioCache>() {
      // Same column list and binding order as the REPLACE adapter; only the conflict clause
      // differs.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `mix_audio_cache` (`owner_user_id`,`raw_json`,`updated_at`,`next_cursor`,`has_more`,`page_size`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))"

      protected override fun bind(statement: SQLiteStatement, entity: MixAudioCacheDatabase.MixAudioCache) {
        statement.bindText(1, entity.ownerUserId)
        statement.bindText(2, entity.rawJson)
        statement.bindLong(3, entity.updatedAt)
        val _tmpNextCursor: String? = entity.nextCursor
        if (_tmpNextCursor == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpNextCursor)
        }
        val _tmp: Int = if (entity.hasMore) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.pageSize.toLong())
        statement.bindLong(7, entity.id)
      }
    }
    this.deleteAdapterOfMixAudioCache = object :
        EntityDeleteOrUpdateAdapter<MixAudioCacheDatabase.MixAudioCache>() {
      // Any other field of the entity is ignored. An id with no matching row deletes nothing and
      // counts as 0.
      protected override fun createQuery() = "DELETE FROM `mix_audio_cache` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MixAudioCacheDatabase.MixAudioCache) {
        statement.bindLong(1, entity.id)
      }
    }
    this.updateAdapterOfMixAudioCache = object :
        EntityDeleteOrUpdateAdapter<MixAudioCacheDatabase.MixAudioCache>() {
      // OR ABORT makes a constraint violation fail the statement with an error instead of
      // replacing or skipping the row. The id column is also in the SET list, and the WHERE clause
      // selects by the same value.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `mix_audio_cache` SET `owner_user_id` = ?,`raw_json` = ?,`updated_at` = ?,`next_cursor` = ?,`has_more` = ?,`page_size` = ?,`id` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MixAudioCacheDatabase.MixAudioCache) {
        statement.bindText(1, entity.ownerUserId)
        statement.bindText(2, entity.rawJson)
        statement.bindLong(3, entity.updatedAt)
        val _tmpNextCursor: String? = entity.nextCursor
        if (_tmpNextCursor == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpNextCursor)
        }
        val _tmp: Int = if (entity.hasMore) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.pageSize.toLong())
        statement.bindLong(7, entity.id)
        // Parameter 8 is the WHERE id and gets the same value as parameter 7, so the key never
        // changes. For example, an entity with id 5 binds 5 to both.
        statement.bindLong(8, entity.id)
      }
    }
  }

  /**
   * The flags mean a writable connection inside a transaction. The result is the row id reported
   * by insertAndReturnId for the REPLACE insert.
   */
  public override suspend fun insert(cache: MixAudioCacheDatabase.MixAudioCache): Long = performSuspending(db, false, true) { _connection ->
    val _result: Long = insertAdapterOfMixAudioCache.insertAndReturnId(_connection, cache)
    _result
  }

  /**
   * Same flags as insert, but uses the OR IGNORE adapter, so a conflicting row is not overwritten.
   */
  public override suspend fun insertIgnore(cache: MixAudioCacheDatabase.MixAudioCache): Long = performSuspending(db, false, true) { _connection ->
    val _result: Long = insertIgnoreAdapterOfMixAudioCache.insertAndReturnId(_connection, cache)
    _result
  }

  /**
   * Returns one id per input entity in list order. Because all inserts share one transaction, an
   * exception part-way through rolls back the whole batch.
   */
  public override suspend fun insertAll(caches: List<MixAudioCacheDatabase.MixAudioCache>): List<Long> = performSuspending(db, false, true) { _connection ->
    val _result: List<Long> = insertAdapterOfMixAudioCache.insertAndReturnIdsList(_connection, caches)
    _result
  }

  /**
   * Runs the interface's own upsert body inside a transaction, so whatever statements it issues
   * commit or roll back together.
   */
  public override suspend fun upsert(cache: MixAudioCacheDatabase.MixAudioCache): Long {
    val _result: Long = performInTransactionSuspending(db) {
      super@MixAudioCacheDatabase_MixAudioCacheDao_Impl.upsert(cache)
    }
    return _result
  }

  /**
   * Same as upsert: the interface's upsertAll body runs as one transaction, and its result is
   * returned unchanged.
   */
  public override suspend fun upsertAll(caches: List<MixAudioCacheDatabase.MixAudioCache>): List<Long> {
    val _result: List<Long> = performInTransactionSuspending(db) {
      super@MixAudioCacheDatabase_MixAudioCacheDao_Impl.upsertAll(caches)
    }
    return _result
  }

  /**
   * Returns the number of rows deleted: 1 when a row with the entity's id exists, otherwise 0.
   */
  public override suspend fun delete(cache: MixAudioCacheDatabase.MixAudioCache): Int = performSuspending(db, false, true) { _connection ->
    var _result: Int = 0
    _result += deleteAdapterOfMixAudioCache.handle(_connection, cache)
    _result
  }

  /**
   * handleMultiple runs the DELETE once per entity and sums the affected rows, so an empty list
   * yields 0 and two existing ids yield 2.
   */
  public override suspend fun deleteAll(caches: List<MixAudioCacheDatabase.MixAudioCache>): Int = performSuspending(db, false, true) { _connection ->
    var _result: Int = 0
    _result += deleteAdapterOfMixAudioCache.handleMultiple(_connection, caches)
    _result
  }

  /**
   * Returns 1 when a row with the entity's id was rewritten, or 0 when no such row exists.
   */
  public override suspend fun update(cache: MixAudioCacheDatabase.MixAudioCache): Int = performSuspending(db, false, true) { _connection ->
    var _result: Int = 0
    _result += updateAdapterOfMixAudioCache.handle(_connection, cache)
    _result
  }

  /**
   * Sums the affected rows across the list inside one transaction; entities whose ids are absent
   * add 0.
   */
  public override suspend fun updateAll(caches: List<MixAudioCacheDatabase.MixAudioCache>): Int = performSuspending(db, false, true) { _connection ->
    var _result: Int = 0
    _result += updateAdapterOfMixAudioCache.handleMultiple(_connection, caches)
    _result
  }

  /**
   * Read-only and outside a transaction. LIMIT 1 returns only the first match, and with no ORDER
   * BY the choice among several rows for one owner is not fixed. Returns null when nothing
   * matches.
   */
  public override suspend fun getByOwnerUserId(ownerUserId: String): MixAudioCacheDatabase.MixAudioCache? {
    val _sql: String = "SELECT * FROM mix_audio_cache WHERE owner_user_id = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerUserId)
        // Looks up indexes by column name so SELECT * is not tied to the table's column order; a
        // missing column throws.
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "owner_user_id")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "raw_json")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfNextCursor: Int = getColumnIndexOrThrow(_stmt, "next_cursor")
        val _columnIndexOfHasMore: Int = getColumnIndexOrThrow(_stmt, "has_more")
        val _columnIndexOfPageSize: Int = getColumnIndexOrThrow(_stmt, "page_size")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: MixAudioCacheDatabase.MixAudioCache?
        if (_stmt.step()) {
          val _tmpOwnerUserId: String
          _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNextCursor: String?
          if (_stmt.isNull(_columnIndexOfNextCursor)) {
            _tmpNextCursor = null
          } else {
            _tmpNextCursor = _stmt.getText(_columnIndexOfNextCursor)
          }
          val _tmpHasMore: Boolean
          val _tmp: Int
          // has_more is read as a number, and only 0 maps to false.
          _tmp = _stmt.getLong(_columnIndexOfHasMore).toInt()
          _tmpHasMore = _tmp != 0
          val _tmpPageSize: Int
          _tmpPageSize = _stmt.getLong(_columnIndexOfPageSize).toInt()
          // The constructor takes the six data columns; id is assigned afterwards because it is
          // not a constructor argument here.
          _result = MixAudioCacheDatabase.MixAudioCache(_tmpOwnerUserId,_tmpRawJson,_tmpUpdatedAt,_tmpNextCursor,_tmpHasMore,_tmpPageSize)
          _result.id = _stmt.getLong(_columnIndexOfId)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or row mapping
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as getByOwnerUserId, but keyed on id. Returns null when no row has that id.
   */
  public override suspend fun getById(id: Long): MixAudioCacheDatabase.MixAudioCache? {
    val _sql: String = "SELECT * FROM mix_audio_cache WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "owner_user_id")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "raw_json")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfNextCursor: Int = getColumnIndexOrThrow(_stmt, "next_cursor")
        val _columnIndexOfHasMore: Int = getColumnIndexOrThrow(_stmt, "has_more")
        val _columnIndexOfPageSize: Int = getColumnIndexOrThrow(_stmt, "page_size")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: MixAudioCacheDatabase.MixAudioCache?
        if (_stmt.step()) {
          val _tmpOwnerUserId: String
          _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNextCursor: String?
          if (_stmt.isNull(_columnIndexOfNextCursor)) {
            _tmpNextCursor = null
          } else {
            _tmpNextCursor = _stmt.getText(_columnIndexOfNextCursor)
          }
          val _tmpHasMore: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasMore).toInt()
          _tmpHasMore = _tmp != 0
          val _tmpPageSize: Int
          _tmpPageSize = _stmt.getLong(_columnIndexOfPageSize).toInt()
          _result = MixAudioCacheDatabase.MixAudioCache(_tmpOwnerUserId,_tmpRawJson,_tmpUpdatedAt,_tmpNextCursor,_tmpHasMore,_tmpPageSize)
          _result.id = _stmt.getLong(_columnIndexOfId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns an empty list for an empty table. With no ORDER BY, the order of rows is whatever
   * SQLite returns.
   */
  public override suspend fun getAll(): List<MixAudioCacheDatabase.MixAudioCache> {
    val _sql: String = "SELECT * FROM mix_audio_cache"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "owner_user_id")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "raw_json")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfNextCursor: Int = getColumnIndexOrThrow(_stmt, "next_cursor")
        val _columnIndexOfHasMore: Int = getColumnIndexOrThrow(_stmt, "has_more")
        val _columnIndexOfPageSize: Int = getColumnIndexOrThrow(_stmt, "page_size")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        // The list grows one entry per step() that returns true, using the same row mapping as the
        // single-row lookups.
        val _result: MutableList<MixAudioCacheDatabase.MixAudioCache> = mutableListOf()
        while (_stmt.step()) {
          val _item: MixAudioCacheDatabase.MixAudioCache
          val _tmpOwnerUserId: String
          _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNextCursor: String?
          if (_stmt.isNull(_columnIndexOfNextCursor)) {
            _tmpNextCursor = null
          } else {
            _tmpNextCursor = _stmt.getText(_columnIndexOfNextCursor)
          }
          val _tmpHasMore: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasMore).toInt()
          _tmpHasMore = _tmp != 0
          val _tmpPageSize: Int
          _tmpPageSize = _stmt.getLong(_columnIndexOfPageSize).toInt()
          _item = MixAudioCacheDatabase.MixAudioCache(_tmpOwnerUserId,_tmpRawJson,_tmpUpdatedAt,_tmpNextCursor,_tmpHasMore,_tmpPageSize)
          _item.id = _stmt.getLong(_columnIndexOfId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * createLiveData watches mix_audio_cache and re-runs this block when the tracker reports the
   * table changed, delivering a fresh list each time. false means the query does not run in a
   * transaction.
   */
  public override fun getAllLiveData(): LiveData<List<MixAudioCacheDatabase.MixAudioCache>> {
    val _sql: String = "SELECT * FROM mix_audio_cache"
    return db.invalidationTracker.createLiveData(arrayOf("mix_audio_cache"), false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "owner_user_id")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "raw_json")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfNextCursor: Int = getColumnIndexOrThrow(_stmt, "next_cursor")
        val _columnIndexOfHasMore: Int = getColumnIndexOrThrow(_stmt, "has_more")
        val _columnIndexOfPageSize: Int = getColumnIndexOrThrow(_stmt, "page_size")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: MutableList<MixAudioCacheDatabase.MixAudioCache> = mutableListOf()
        while (_stmt.step()) {
          val _item: MixAudioCacheDatabase.MixAudioCache
          val _tmpOwnerUserId: String
          _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNextCursor: String?
          if (_stmt.isNull(_columnIndexOfNextCursor)) {
            _tmpNextCursor = null
          } else {
            _tmpNextCursor = _stmt.getText(_columnIndexOfNextCursor)
          }
          val _tmpHasMore: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasMore).toInt()
          _tmpHasMore = _tmp != 0
          val _tmpPageSize: Int
          _tmpPageSize = _stmt.getLong(_columnIndexOfPageSize).toInt()
          _item = MixAudioCacheDatabase.MixAudioCache(_tmpOwnerUserId,_tmpRawJson,_tmpUpdatedAt,_tmpNextCursor,_tmpHasMore,_tmpPageSize)
          _item.id = _stmt.getLong(_columnIndexOfId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * createFlow emits a new full list each time mix_audio_cache is invalidated. The block below is
   * the same row mapping used by getAll.
   */
  public override fun getAllFlow(): Flow<List<MixAudioCacheDatabase.MixAudioCache>> {
    val _sql: String = "SELECT * FROM mix_audio_cache"
    return createFlow(db, false, arrayOf("mix_audio_cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "owner_user_id")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "raw_json")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfNextCursor: Int = getColumnIndexOrThrow(_stmt, "next_cursor")
        val _columnIndexOfHasMore: Int = getColumnIndexOrThrow(_stmt, "has_more")
        val _columnIndexOfPageSize: Int = getColumnIndexOrThrow(_stmt, "page_size")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: MutableList<MixAudioCacheDatabase.MixAudioCache> = mutableListOf()
        while (_stmt.step()) {
          val _item: MixAudioCacheDatabase.MixAudioCache
          val _tmpOwnerUserId: String
          _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNextCursor: String?
          if (_stmt.isNull(_columnIndexOfNextCursor)) {
            _tmpNextCursor = null
          } else {
            _tmpNextCursor = _stmt.getText(_columnIndexOfNextCursor)
          }
          val _tmpHasMore: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasMore).toInt()
          _tmpHasMore = _tmp != 0
          val _tmpPageSize: Int
          _tmpPageSize = _stmt.getLong(_columnIndexOfPageSize).toInt()
          _item = MixAudioCacheDatabase.MixAudioCache(_tmpOwnerUserId,_tmpRawJson,_tmpUpdatedAt,_tmpNextCursor,_tmpHasMore,_tmpPageSize)
          _item.id = _stmt.getLong(_columnIndexOfId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction. step() executes the DELETE, and
   * getTotalChangedRows then reports how many rows it removed, e.g. 2 for an owner with two rows
   * and 0 for an unknown owner.
   */
  public override suspend fun deleteByOwnerUserId(ownerUserId: String): Int {
    val _sql: String = "DELETE FROM mix_audio_cache WHERE owner_user_id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerUserId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column maps directly to a String, Long, Int or
     * Boolean in the code above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
