/*
 * Carries out each UserInfoDao call against one RoomDatabase. Entity writes go to four adapter
 * objects, and keyed deletes and updates go through execute. Every read goes through query, which
 * maps SELECT * rows to UserInfoEntity. getAllFlow and getAllLiveData name the user_info table so
 * that query re-runs when that table changes; the other calls are suspend functions that hold a
 * connection only for their block.
 */
package com.fenritia.cloudsleep.database.user

import androidx.lifecycle.LiveData
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * [UserInfoDao] on Room 2.7's runtime, like the other _Impl classes. Writes run in a transaction
 * through the UserInfo*Adapter classes; reads run read-only and bind their values as parameters.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class UserInfoDao_Impl(
  private val db: RoomDatabase,
) : UserInfoDao {
  /**
   * Built once with the DAO and reused by every call; each call hands its own connection to the
   * adapter.
   */
  private val insertAdapterOfUserInfoEntity = UserInfoInsertAdapter()

  private val insertIgnoreAdapterOfUserInfoEntity = UserInfoInsertOrIgnoreAdapter()

  private val deleteAdapterOfUserInfoEntity = UserInfoDeleteAdapter()

  private val updateAdapterOfUserInfoEntity = UserInfoUpdateAdapter()

  public override suspend fun insert(entity: UserInfoEntity): Long = performSuspending(db, false, true) {
    insertAdapterOfUserInfoEntity.insertAndReturnId(it, entity)
  }

  public override suspend fun insertIgnore(entity: UserInfoEntity): Long = performSuspending(db, false, true) {
    insertIgnoreAdapterOfUserInfoEntity.insertAndReturnId(it, entity)
  }

  /**
   * The whole list shares one transaction, so an exception on any entity rolls back the rows
   * inserted before it.
   */
  public override suspend fun insertAll(entities: List<UserInfoEntity>): List<Long> = performSuspending(db, false, true) {
    insertAdapterOfUserInfoEntity.insertAndReturnIdsList(it, entities)
  }

  /**
   * Runs the interface's default upsert body inside one transaction, so whatever statements it
   * issues commit or roll back together.
   */
  public override suspend fun upsert(entity: UserInfoEntity): Long = performInTransactionSuspending(db) {
    super@UserInfoDao_Impl.upsert(entity)
  }

  public override suspend fun upsertAll(entities: List<UserInfoEntity>): List<Long> = performInTransactionSuspending(db) {
    super@UserInfoDao_Impl.upsertAll(entities)
  }

  public override suspend fun delete(entity: UserInfoEntity): Int = performSuspending(db, false, true) {
    deleteAdapterOfUserInfoEntity.handle(it, entity)
  }

  public override suspend fun deleteAll(entities: List<UserInfoEntity>): Int = performSuspending(db, false, true) {
    deleteAdapterOfUserInfoEntity.handleMultiple(it, entities)
  }

  public override suspend fun update(entity: UserInfoEntity): Int = performSuspending(db, false, true) {
    updateAdapterOfUserInfoEntity.handle(it, entity)
  }

  public override suspend fun updateAll(entities: List<UserInfoEntity>): Int = performSuspending(db, false, true) {
    updateAdapterOfUserInfoEntity.handleMultiple(it, entities)
  }

  /**
   * LIMIT 1 caps the list at one row, and firstOrNull turns an unknown userId into null.
   */
  public override suspend fun getByUserId(userId: String): UserInfoEntity? = performSuspending(db, true, false) {
    query(it, "SELECT * FROM user_info WHERE user_id = ? LIMIT 1") { bindText(1, userId) }.firstOrNull()
  }

  /**
   * When rows tie on the highest updated_at, the query does not fix which of them is returned; an
   * empty table gives null.
   */
  public override suspend fun getLatest(): UserInfoEntity? = performSuspending(db, true, false) {
    query(it, "SELECT * FROM user_info ORDER BY updated_at DESC LIMIT 1").firstOrNull()
  }

  /**
   * With no LIMIT, query collects every match and firstOrNull keeps the first.
   */
  public override suspend fun getById(id: Long): UserInfoEntity? = performSuspending(db, true, false) {
    query(it, "SELECT * FROM user_info WHERE id = ?") { bindLong(1, id) }.firstOrNull()
  }

  public override suspend fun getAll(): List<UserInfoEntity> = performSuspending(db, true, false) {
    query(it, "SELECT * FROM user_info")
  }

  /**
   * Emits a fresh list after each change to user_info; the false flag runs the read outside a
   * transaction.
   */
  public override fun getAllFlow(): Flow<List<UserInfoEntity>> = createFlow(db, false, arrayOf("user_info")) {
    query(it, "SELECT * FROM user_info")
  }

  public override fun getAllLiveData(): LiveData<List<UserInfoEntity>> =
      db.invalidationTracker.createLiveData(arrayOf("user_info"), false) { query(it, "SELECT * FROM user_info") }

  public override suspend fun deleteByUserId(userId: String): Int = performSuspending(db, false, true) {
    execute(it, "DELETE FROM user_info WHERE user_id = ?") { bindText(1, userId) }
  }

  public override suspend fun updateDataSynced(userId: String, dataSynced: Boolean, updatedAt: Long): Int =
      performSuspending(db, false, true) {
    // The boolean is bound as 1 or 0, which query reads back as nonzero-is-true. Values fill the ?
    // marks in order, so (true, 5000, "u1") binds 1, 5000, "u1". A userId with no row returns 0.
    execute(it, "UPDATE user_info SET data_synced = ?, updated_at = ? WHERE user_id = ?") {
      bindLong(1, if (dataSynced) 1L else 0L)
      bindLong(2, updatedAt)
      bindText(3, userId)
    }
  }

  /** Runs one write statement and returns the number of rows it changed. */
  private fun execute(connection: SQLiteConnection, sql: String, bind: SQLiteStatement.() -> Unit): Int {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      _stmt.bind()
      // A write yields no rows, so one step completes it; the count is read right after, on the
      // same connection, before another statement can change it.
      _stmt.step()
      return getTotalChangedRows(connection)
    } finally {
      // Runs even when bind or step throws.
      _stmt.close()
    }
  }

  /** Reads every row of a SELECT * into entities; an empty result gives an empty list. */
  private fun query(connection: SQLiteConnection, sql: String, bind: SQLiteStatement.() -> Unit = {}): List<UserInfoEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      _stmt.bind()
      // Indices are found by name once, before the loop, so column order does not matter; a
      // missing column throws rather than reading the wrong slot.
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
      val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "user_name")
      val _columnIndexOfUserPhone: Int = getColumnIndexOrThrow(_stmt, "user_phone")
      val _columnIndexOfUserUsageDuration: Int = getColumnIndexOrThrow(_stmt, "user_usage_duration")
      val _columnIndexOfUserUseDays: Int = getColumnIndexOrThrow(_stmt, "user_use_days")
      val _columnIndexOfUserLevel: Int = getColumnIndexOrThrow(_stmt, "user_level")
      val _columnIndexOfUserLevelName: Int = getColumnIndexOrThrow(_stmt, "user_level_name")
      val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
      val _columnIndexOfBirthday: Int = getColumnIndexOrThrow(_stmt, "birthday")
      val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
      val _columnIndexOfDataSynced: Int = getColumnIndexOrThrow(_stmt, "data_synced")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _result: MutableList<UserInfoEntity> = mutableListOf()
      // An empty result makes the first step false, so the list stays empty.
      while (_stmt.step()) {
        // Arguments are positional and must follow the entity constructor's order. Integer columns
        // are read as Long and narrowed with toInt, which keeps the low 32 bits (4294967297
        // becomes 1); data_synced maps any nonzero value, such as 2, to true.
        val _item = UserInfoEntity(
          _stmt.getText(_columnIndexOfUserId),
          _stmt.getText(_columnIndexOfUserName),
          _stmt.getText(_columnIndexOfUserPhone),
          _stmt.getLong(_columnIndexOfUserUsageDuration).toInt(),
          _stmt.getLong(_columnIndexOfUserUseDays).toInt(),
          _stmt.getLong(_columnIndexOfUserLevel).toInt(),
          _stmt.getText(_columnIndexOfUserLevelName),
          _stmt.getLong(_columnIndexOfGender).toInt(),
          _stmt.getText(_columnIndexOfBirthday),
          _stmt.getText(_columnIndexOfRegion),
          _stmt.getLong(_columnIndexOfDataSynced).toInt() != 0,
          _stmt.getLong(_columnIndexOfUpdatedAt),
        )
        // id is not a constructor argument, so it is set after the entity is built.
        _item.id = _stmt.getLong(_columnIndexOfId)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
