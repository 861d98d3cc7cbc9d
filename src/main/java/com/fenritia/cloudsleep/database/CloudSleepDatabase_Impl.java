/*
 * Room's implementation of CloudSleepDatabase: an open delegate that creates, drops and validates
 * the six entity tables, an invalidation tracker over those same tables, and lazily built DAO
 * instances. When a connection opens, Room uses the delegate to create tables in a new file or to
 * check the stored identity hash. It runs onValidateSchema after migrations, and onOpen then
 * starts invalidation tracking. The six table names are repeated in createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables, so adding or
 * renaming a table means changing every one of these lists together.
 */
package com.fenritia.cloudsleep.database;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.fenritia.cloudsleep.database.audio.MixAudioDao;
import com.fenritia.cloudsleep.database.audio.MixAudioDao_Impl;
import com.fenritia.cloudsleep.database.audio.MixAudioInfoDatabase;
import com.fenritia.cloudsleep.database.audio.MixAudioInfoDatabase_MixAudioInfoDao_Impl;
import com.fenritia.cloudsleep.database.audio.SoundingTimeRecordDao;
import com.fenritia.cloudsleep.database.audio.SoundingTimeRecordDao_Impl;
import com.fenritia.cloudsleep.database.audio.MixAudioCacheDatabase;
import com.fenritia.cloudsleep.database.audio.MixAudioCacheDatabase_MixAudioCacheDao_Impl;
import com.fenritia.cloudsleep.database.user.UserInfoDao;
import com.fenritia.cloudsleep.database.user.UserInfoDao_Impl;
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareDraftDao;
import com.fenritia.cloudsleep.mixsquare.draft.MixSquareDraftDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements every abstract member of CloudSleepDatabase: the six DAO accessors plus the Room
 * hooks for opening, tracking, clearing and converter lookup.
 */
public final class CloudSleepDatabase_Impl extends CloudSleepDatabase {
  /**
   * Each DAO field is volatile, so a reference written inside the synchronized block is seen fully
   * built by threads that read it outside the lock on the fast path.
   */
  private volatile MixAudioDao _mixAudioDao;

  private volatile MixAudioInfoDatabase.MixAudioInfoDao _mixAudioInfoDatabase;

  private volatile SoundingTimeRecordDao _soundingTimeRecordDao;

  private volatile UserInfoDao _userInfoDao;

  private volatile MixAudioCacheDatabase.MixAudioCacheDao _mixAudioCacheDao;

  private volatile MixSquareDraftDao _mixSquareDraftDao;

  @Override
  @NonNull
  public RoomOpenDelegate createOpenDelegate() {
    // The version 10 here must equal the @Database version. The first hash must equal the one
    // createAllTables writes to room_master_table, because Room compares the stored hash on open
    // to detect a schema that changed without a version bump.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(10, "7c1d0a5e2b9f43c8a6e1d4b7f2c95a03", "0e2d3da4897e5f5b1d2a155b505afa7b") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // The three version-1 tables are spelled out inline, while the later tables reuse the
        // constants from CloudSleepDatabase that ALL_MIGRATIONS also runs.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `mix_audio` (`mix_name` TEXT NOT NULL, `mix_description` TEXT NOT NULL, `audio_mapping_string` TEXT NOT NULL, `unique_mix_id` TEXT NOT NULL, `collect_time` INTEGER NOT NULL, `origin` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `mix_audio_info` (`mix_name` TEXT NOT NULL, `mix_description` TEXT NOT NULL, `unique_mix_id` TEXT NOT NULL, `audio_mapping_string` TEXT NOT NULL, `collect_time` INTEGER NOT NULL, `video_url` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sound_time_record` (`total_duration` INTEGER NOT NULL, `last_listen_time` INTEGER NOT NULL, `create_time` INTEGER NOT NULL, `update_time` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        SQLite.execSQL(connection, CREATE_USER_INFO);
        // Each index is created after its table, since CREATE INDEX on a table that does not yet
        // exist fails.
        SQLite.execSQL(connection, CREATE_USER_INFO_INDEX);
        // mix_audio_cache gets no index, unlike the other two tables added after version 1.
        SQLite.execSQL(connection, CREATE_MIX_AUDIO_CACHE);
        SQLite.execSQL(connection, CREATE_MIX_SQUARE_DRAFT);
        SQLite.execSQL(connection, CREATE_MIX_SQUARE_DRAFT_INDEX);
        // room_master_table keeps a single row with id 42; INSERT OR REPLACE overwrites that row
        // instead of adding another if this runs again.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7c1d0a5e2b9f43c8a6e1d4b7f2c95a03')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the six entity tables are dropped; room_master_table survives, and the next
        // createAllTables replaces its hash row.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `mix_audio`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `mix_audio_info`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `sound_time_record`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `user_info`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `mix_audio_cache`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `mix_square_draft`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Invalidation tracking is set up on every open, so observers learn about writes to the
        // six tables.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Room's standard preparation before migrations run, which removes FTS sync triggers; this
        // schema declares no FTS entities.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Builds the expected TableInfo for each table from the entity definitions, reads the live
      // table with TableInfo.read, and compares the two with equals, which covers columns, foreign
      // keys and indices. Tables are checked in creation order, and the method returns at the
      // first mismatch, so one bad table hides any later ones. Each Column argument list is: name,
      // SQL type, not-null flag, primary-key position (0 when not part of the key), default value
      // and origin.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Capacity 7 matches the seven columns put below; insertion order does not matter because
        // the columns are held in a map keyed by name.
        final Map<String, TableInfo.Column> _columnsMixAudio = new HashMap<String, TableInfo.Column>(7);
        _columnsMixAudio.put("mix_name", new TableInfo.Column("mix_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudio.put("mix_description", new TableInfo.Column("mix_description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudio.put("audio_mapping_string", new TableInfo.Column("audio_mapping_string", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudio.put("unique_mix_id", new TableInfo.Column("unique_mix_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudio.put("collect_time", new TableInfo.Column("collect_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudio.put("origin", new TableInfo.Column("origin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Primary-key position 1 marks id as the single-column key, matching INTEGER PRIMARY KEY
        // AUTOINCREMENT in the CREATE text.
        _columnsMixAudio.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysMixAudio = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesMixAudio = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMixAudio = new TableInfo("mix_audio", _columnsMixAudio, _foreignKeysMixAudio, _indicesMixAudio);
        // Reads the table as it exists on this connection, after any migrations have run.
        final TableInfo _existingMixAudio = TableInfo.read(connection, "mix_audio");
        if (!_infoMixAudio.equals(_existingMixAudio)) {
          // The message names the table and its entity class, then prints both descriptions so the
          // differing column or index can be spotted; Room reports this text when validation
          // fails.
          return new RoomOpenDelegate.ValidationResult(false, "mix_audio(com.fenritia.cloudsleep.database.audio.MixAudio).\n"
                  + " Expected:\n" + _infoMixAudio + "\n"
                  + " Found:\n" + _existingMixAudio);
        }
        // Shares most column names with mix_audio but holds video_url where mix_audio holds
        // origin; each table is validated on its own.
        final Map<String, TableInfo.Column> _columnsMixAudioInfo = new HashMap<String, TableInfo.Column>(7);
        _columnsMixAudioInfo.put("mix_name", new TableInfo.Column("mix_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudioInfo.put("mix_description", new TableInfo.Column("mix_description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudioInfo.put("unique_mix_id", new TableInfo.Column("unique_mix_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudioInfo.put("audio_mapping_string", new TableInfo.Column("audio_mapping_string", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudioInfo.put("collect_time", new TableInfo.Column("collect_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudioInfo.put("video_url", new TableInfo.Column("video_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudioInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysMixAudioInfo = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesMixAudioInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMixAudioInfo = new TableInfo("mix_audio_info", _columnsMixAudioInfo, _foreignKeysMixAudioInfo, _indicesMixAudioInfo);
        final TableInfo _existingMixAudioInfo = TableInfo.read(connection, "mix_audio_info");
        if (!_infoMixAudioInfo.equals(_existingMixAudioInfo)) {
          return new RoomOpenDelegate.ValidationResult(false, "mix_audio_info(com.fenritia.cloudsleep.models.MixtureAudioInfo).\n"
                  + " Expected:\n" + _infoMixAudioInfo + "\n"
                  + " Found:\n" + _existingMixAudioInfo);
        }
        // Five columns, all NOT NULL, with no indices or foreign keys.
        final Map<String, TableInfo.Column> _columnsSoundTimeRecord = new HashMap<String, TableInfo.Column>(5);
        _columnsSoundTimeRecord.put("total_duration", new TableInfo.Column("total_duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSoundTimeRecord.put("last_listen_time", new TableInfo.Column("last_listen_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSoundTimeRecord.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSoundTimeRecord.put("update_time", new TableInfo.Column("update_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSoundTimeRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSoundTimeRecord = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesSoundTimeRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSoundTimeRecord = new TableInfo("sound_time_record", _columnsSoundTimeRecord, _foreignKeysSoundTimeRecord, _indicesSoundTimeRecord);
        final TableInfo _existingSoundTimeRecord = TableInfo.read(connection, "sound_time_record");
        if (!_infoSoundTimeRecord.equals(_existingSoundTimeRecord)) {
          return new RoomOpenDelegate.ValidationResult(false, "sound_time_record(com.fenritia.cloudsleep.database.audio.SoundingTimeRecord).\n"
                  + " Expected:\n" + _infoSoundTimeRecord + "\n"
                  + " Found:\n" + _existingSoundTimeRecord);
        }
        // user_info: one row per user_id, kept by a unique index.
        final Map<String, TableInfo.Column> _columnsUserInfo = new HashMap<String, TableInfo.Column>(13);
        // user_id is NOT NULL as well as unique, so every row carries an id.
        _columnsUserInfo.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserInfo.put("user_name", new TableInfo.Column("user_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserInfo.put("user_phone", new TableInfo.Column("user_phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserInfo.put("user_usage_duration", new TableInfo.Column("user_usage_duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserInfo.put("user_use_days", new TableInfo.Column("user_use_days", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserInfo.put("user_level", new TableInfo.Column("user_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserInfo.put("user_level_name", new TableInfo.Column("user_level_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserInfo.put("gender", new TableInfo.Column("gender", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserInfo.put("birthday", new TableInfo.Column("birthday", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserInfo.put("region", new TableInfo.Column("region", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserInfo.put("data_synced", new TableInfo.Column("data_synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserInfo.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysUserInfo = new HashSet<TableInfo.ForeignKey>(0);
        // Capacity 1 for the one unique index; the three tables checked before this one declare
        // none.
        final Set<TableInfo.Index> _indicesUserInfo = new HashSet<TableInfo.Index>(1);
        // The index name, uniqueness and column list must match CREATE_USER_INFO_INDEX exactly; a
        // database whose index was created under another name fails this check even if it enforces
        // the same rule.
        _indicesUserInfo.add(new TableInfo.Index("index_user_info_user_id", true, Arrays.asList("user_id"), Arrays.asList("ASC")));
        final TableInfo _infoUserInfo = new TableInfo("user_info", _columnsUserInfo, _foreignKeysUserInfo, _indicesUserInfo);
        final TableInfo _existingUserInfo = TableInfo.read(connection, "user_info");
        if (!_infoUserInfo.equals(_existingUserInfo)) {
          return new RoomOpenDelegate.ValidationResult(false, "user_info(com.fenritia.cloudsleep.database.user.UserInfoEntity).\n"
                  + " Expected:\n" + _infoUserInfo + "\n"
                  + " Found:\n" + _existingUserInfo);
        }
        // mix_audio_cache: next_cursor is the only column that may be NULL.
        final Map<String, TableInfo.Column> _columnsMixAudioCache = new HashMap<String, TableInfo.Column>(7);
        _columnsMixAudioCache.put("owner_user_id", new TableInfo.Column("owner_user_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudioCache.put("raw_json", new TableInfo.Column("raw_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudioCache.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The false not-null flag mirrors the nullable next_cursor in CREATE_MIX_AUDIO_CACHE;
        // declaring it NOT NULL in one place but not the other fails validation.
        _columnsMixAudioCache.put("next_cursor", new TableInfo.Column("next_cursor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudioCache.put("has_more", new TableInfo.Column("has_more", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudioCache.put("page_size", new TableInfo.Column("page_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMixAudioCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysMixAudioCache = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesMixAudioCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMixAudioCache = new TableInfo("mix_audio_cache", _columnsMixAudioCache, _foreignKeysMixAudioCache, _indicesMixAudioCache);
        final TableInfo _existingMixAudioCache = TableInfo.read(connection, "mix_audio_cache");
        if (!_infoMixAudioCache.equals(_existingMixAudioCache)) {
          return new RoomOpenDelegate.ValidationResult(false, "mix_audio_cache(com.fenritia.cloudsleep.database.audio.MixAudioCacheDatabase.MixAudioCache).\n"
                  + " Expected:\n" + _infoMixAudioCache + "\n"
                  + " Found:\n" + _existingMixAudioCache);
        }
        // mix_square_draft: keyed by scope and draft id, one draft per scope and identity key.
        final Map<String, TableInfo.Column> _columnsDraft = new HashMap<String, TableInfo.Column>(9);
        // Positions 1 and 2 give the composite key order, scope_id first and draft_id second, as
        // in PRIMARY KEY(scope_id, draft_id).
        _columnsDraft.put("scope_id", new TableInfo.Column("scope_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("draft_id", new TableInfo.Column("draft_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("identity_key", new TableInfo.Column("identity_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // source_post_id, like managed_cover_path below, is nullable, matching the columns that
        // lack NOT NULL in CREATE_MIX_SQUARE_DRAFT.
        _columnsDraft.put("source_post_id", new TableInfo.Column("source_post_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("payload_json", new TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("managed_cover_path", new TableInfo.Column("managed_cover_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("schema_version", new TableInfo.Column("schema_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDraft.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.Index> _indicesDraft = new HashSet<TableInfo.Index>(1);
        // The column order in the index, scope_id then identity_key, is part of the comparison, so
        // it must match CREATE_MIX_SQUARE_DRAFT_INDEX.
        _indicesDraft.add(new TableInfo.Index("index_mix_square_draft_scope_id_identity_key", true, Arrays.asList("scope_id", "identity_key"), Arrays.asList("ASC", "ASC")));
        // The foreign-key set is empty because the draft table declares none.
        final TableInfo _infoDraft = new TableInfo("mix_square_draft", _columnsDraft, new HashSet<TableInfo.ForeignKey>(0), _indicesDraft);
        final TableInfo _existingDraft = TableInfo.read(connection, "mix_square_draft");
        if (!_infoDraft.equals(_existingDraft)) {
          return new RoomOpenDelegate.ValidationResult(false, "mix_square_draft(com.fenritia.cloudsleep.mixsquare.draft.DraftEntity).\n"
                  + " Expected:\n" + _infoDraft + "\n"
                  + " Found:\n" + _existingDraft);
        }
        // Reached only when all six tables match.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    // Room keeps this delegate and calls its methods as connections are created, opened and
    // migrated.
    return _openDelegate;
  }

  @Override
  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so both maps are empty and only the six entity
    // tables are tracked.
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    // A table left out of these names would stop notifying observers when its rows change.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "mix_audio","mix_audio_info","sound_time_record","user_info","mix_audio_cache","mix_square_draft");
  }

  @Override
  public void clearAllTables() {
    // Deletes rows from the six entity tables only, so room_master_table and its identity hash
    // are kept.
    performClear(false, "mix_audio","mix_audio_info","sound_time_record","user_info","mix_audio_cache","mix_square_draft");
  }

  /**
   * Maps each DAO interface to the converter classes its generated implementation asks for; the
   * user-info, cache and draft DAOs have no entry in this map.
   */
  @Override
  @NonNull
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MixAudioDao.class, MixAudioDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MixAudioInfoDatabase.MixAudioInfoDao.class, MixAudioInfoDatabase_MixAudioInfoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SoundingTimeRecordDao.class, SoundingTimeRecordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * There are no auto-migration specs or auto-migrations, so upgrades rely on the migrations
   * supplied when the database is built, such as ALL_MIGRATIONS.
   */
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  /**
   * Double-checked lazy creation. The unlocked read returns an existing DAO without locking. On
   * null, the method takes the lock on this database and checks the field again, so two threads
   * racing here build only one MixAudioDao_Impl and both get the same instance.
   */
  @Override
  public MixAudioDao mixtureAudioDao() {
    if (_mixAudioDao != null) {
      return _mixAudioDao;
    } else {
      synchronized(this) {
        if(_mixAudioDao == null) {
          _mixAudioDao = new MixAudioDao_Impl(this);
        }
        return _mixAudioDao;
      }
    }
  }

  /**
   * Uses the same double-checked creation as mixtureAudioDao and builds
   * MixAudioInfoDatabase_MixAudioInfoDao_Impl once per database instance.
   */
  @Override
  public MixAudioInfoDatabase.MixAudioInfoDao mixtureAudioInfoDao() {
    if (_mixAudioInfoDatabase != null) {
      return _mixAudioInfoDatabase;
    } else {
      synchronized(this) {
        if(_mixAudioInfoDatabase == null) {
          _mixAudioInfoDatabase = new MixAudioInfoDatabase_MixAudioInfoDao_Impl(this);
        }
        return _mixAudioInfoDatabase;
      }
    }
  }

  /**
   * Built once per database instance, on the first call, under the same lock on this.
   */
  @Override
  public SoundingTimeRecordDao soundingTimeRecordDao() {
    if (_soundingTimeRecordDao != null) {
      return _soundingTimeRecordDao;
    } else {
      synchronized(this) {
        if(_soundingTimeRecordDao == null) {
          _soundingTimeRecordDao = new SoundingTimeRecordDao_Impl(this);
        }
        return _soundingTimeRecordDao;
      }
    }
  }
  /**
   * Lazily creates UserInfoDao_Impl. All six accessors share one monitor, so a first call here
   * waits briefly if another DAO is being created.
   */
  @Override
  public UserInfoDao userInfoDao() {
    if (_userInfoDao != null) {
      return _userInfoDao;
    } else {
      synchronized(this) {
        if(_userInfoDao == null) {
          _userInfoDao = new UserInfoDao_Impl(this);
        }
        return _userInfoDao;
      }
    }
  }

  /**
   * Same pattern for the cache DAO; after the first call only the volatile read runs.
   */
  @Override
  public MixAudioCacheDatabase.MixAudioCacheDao mixAudioCacheDao() {
    if (_mixAudioCacheDao != null) {
      return _mixAudioCacheDao;
    } else {
      synchronized(this) {
        if(_mixAudioCacheDao == null) {
          _mixAudioCacheDao = new MixAudioCacheDatabase_MixAudioCacheDao_Impl(this);
        }
        return _mixAudioCacheDao;
      }
    }
  }

  /**
   * The draft DAO is created once under the lock and returned from the field afterwards.
   */
  @Override
  public MixSquareDraftDao mixSquareDraftDao() {
    if (_mixSquareDraftDao != null) {
      return _mixSquareDraftDao;
    } else {
      synchronized(this) {
        if(_mixSquareDraftDao == null) {
          _mixSquareDraftDao = new MixSquareDraftDao_Impl(this);
        }
        return _mixSquareDraftDao;
      }
    }
  }
}
