/*
 * Persists and queries MixtureAudioInfo entities in the mix_audio_info table through Room. The
 * constructor builds four statement adapters, each pairing a SQL string with code that binds an
 * entity's fields to its placeholders. Write methods wrap the entity or list in a task object and
 * hand it to DBUtil, which supplies a connection and transaction; the task body reaches the
 * private adapters through the static run methods. Upserts go instead through private super-call
 * bridges to the interface's default methods. Reads prepare their own SELECT, resolve columns by
 * name, map each row to a new entity and close the statement, and the Flow and LiveData readers
 * rerun that mapping when the table changes.
 */
package com.fenritia.cloudsleep.database.audio;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.fenritia.cloudsleep.models.MixtureAudioInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Every read closes its prepared statement in a finally block, so an exception while mapping a row
 * does not leave the statement open.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MixAudioInfoDatabase_MixAudioInfoDao_Impl implements MixAudioInfoDatabase.MixAudioInfoDao {
  // Shared database handle; every method routes its work through it via DBUtil, FlowUtil or its
  // invalidation tracker rather than opening connections itself.
  private final RoomDatabase __db;

  // Deletes by id alone; the other fields of the entity passed in play no part in which row is
  // removed.
  private final EntityDeleteOrUpdateAdapter<MixtureAudioInfo> __deleteAdapterOfMixtureAudioInfo;

  // Insert-or-replace adapter, used by insert and insertAll.
  private final EntityInsertAdapter<MixtureAudioInfo> __insertAdapterOfMixtureAudioInfo;

  // Insert-or-ignore adapter, used only by insertIgnore; it binds exactly like the replace adapter
  // and differs only in how a conflict is handled.
  private final EntityInsertAdapter<MixtureAudioInfo> __insertAdapterOfMixtureAudioInfo_1;

  // Update adapter shared by update and updateAll.
  private final EntityDeleteOrUpdateAdapter<MixtureAudioInfo> __updateAdapterOfMixtureAudioInfo;

  // Each adapter is built once here and keeps no per-call state, so the same objects serve every
  // write call made on this DAO.
  public MixAudioInfoDatabase_MixAudioInfoDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__deleteAdapterOfMixtureAudioInfo = new EntityDeleteOrUpdateAdapter<MixtureAudioInfo>() {
      @Override
      @NonNull
      public String createQuery() {
        // The entity's id fills the single placeholder; if no row has that id the statement
        // changes nothing and handle reports 0.
        return "DELETE FROM `mix_audio_info` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MixtureAudioInfo entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__insertAdapterOfMixtureAudioInfo = new EntityInsertAdapter<MixtureAudioInfo>() {
      @Override
      @NonNull
      public String createQuery() {
        // The trailing nullif(?, 0) turns an id of 0 into NULL, so an entity not yet stored (id 0)
        // is written with a NULL id instead of 0, while an entity with id 7 is written with id 7;
        // OR REPLACE makes a uniqueness conflict delete the existing row before the new one goes
        // in.
        return "INSERT OR REPLACE INTO `mix_audio_info` (`mix_name`,`mix_description`,`unique_mix_id`,`audio_mapping_string`,`collect_time`,`video_url`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MixtureAudioInfo entity) {
        // Bind positions must follow the column list above: 1 to 6 are the data columns and 7 is
        // the id; a null text field binds SQL NULL.
        if (entity.getMixName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getMixName());
        }
        if (entity.getMixDescription() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getMixDescription());
        }
        if (entity.getUniqueMixId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getUniqueMixId());
        }
        if (entity.getAudioMappingString() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getAudioMappingString());
        }
        // collect_time is bound as a long with no null check, unlike the text columns around it.
        statement.bindLong(5, entity.getCollectTime());
        if (entity.getVideoUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getVideoUrl());
        }
        // Bound as a plain long; the nullif in the SQL, not this code, deals with the 0 case.
        statement.bindLong(7, entity.getId());
      }
    };
    this.__insertAdapterOfMixtureAudioInfo_1 = new EntityInsertAdapter<MixtureAudioInfo>() {
      @Override
      @NonNull
      public String createQuery() {
        // Same column list and nullif rule as the replace adapter, but on a uniqueness conflict
        // the new row is skipped and the existing one kept; Room's insertAndReturnId then reports
        // -1 for the skipped row.
        return "INSERT OR IGNORE INTO `mix_audio_info` (`mix_name`,`mix_description`,`unique_mix_id`,`audio_mapping_string`,`collect_time`,`video_url`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MixtureAudioInfo entity) {
        // Binding is identical to the replace adapter, so a change to the column list has to be
        // made in both bind methods and both SQL strings together.
        if (entity.getMixName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getMixName());
        }
        if (entity.getMixDescription() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getMixDescription());
        }
        if (entity.getUniqueMixId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getUniqueMixId());
        }
        if (entity.getAudioMappingString() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getAudioMappingString());
        }
        statement.bindLong(5, entity.getCollectTime());
        if (entity.getVideoUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getVideoUrl());
        }
        statement.bindLong(7, entity.getId());
      }
    };
    this.__updateAdapterOfMixtureAudioInfo = new EntityDeleteOrUpdateAdapter<MixtureAudioInfo>() {
      @Override
      @NonNull
      public String createQuery() {
        // UPDATE OR ABORT raises an error and undoes this statement's changes on a constraint
        // conflict; id appears both in SET and in WHERE.
        return "UPDATE OR ABORT `mix_audio_info` SET `mix_name` = ?,`mix_description` = ?,`unique_mix_id` = ?,`audio_mapping_string` = ?,`collect_time` = ?,`video_url` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MixtureAudioInfo entity) {
        // Positions 1 to 7 follow the SET list in order; position 8 fills the WHERE clause.
        if (entity.getMixName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getMixName());
        }
        if (entity.getMixDescription() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getMixDescription());
        }
        if (entity.getUniqueMixId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getUniqueMixId());
        }
        if (entity.getAudioMappingString() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getAudioMappingString());
        }
        statement.bindLong(5, entity.getCollectTime());
        if (entity.getVideoUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getVideoUrl());
        }
        statement.bindLong(7, entity.getId());
        // Both placeholders get the same id: for an entity with id 7 the statement sets id = 7
        // where id = 7, so an update never moves a row to a new key, and an id that matches no row
        // changes nothing and counts 0.
        statement.bindLong(8, entity.getId());
      }
    };
  }

  @Override
  public Object delete(final MixtureAudioInfo item, final Continuation<? super Integer> $completion) {
    // Runs read-write (isReadOnly false) inside a transaction (inTransaction true); the Integer
    // completed is the number of rows removed, 0 when nothing matched.
    return DBUtil.performSuspending(__db, false, true, new MixtureAudioInfoTask(this, item, 2), (Continuation) $completion);
  }

  @Override
  public Object deleteAll(final List<? extends MixtureAudioInfo> items,
      final Continuation<? super Integer> $completion) {
    // All items are deleted in one transaction, so an error on any item rolls back the deletes
    // before it; the result is the sum of rows removed across the list.
    return DBUtil.performSuspending(__db, false, true, new MixtureAudioInfoListTask(this, items, 3), (Continuation) $completion);
  }

  @Override
  public Object insert(final MixtureAudioInfo item, final Continuation<? super Long> $completion) {
    // Insert-or-replace in its own transaction; the Long completed is the row id SQLite reports
    // for the written row.
    return DBUtil.performSuspending(__db, false, true, new MixtureAudioInfoTask(this, item, 0), (Continuation) $completion);
  }

  @Override
  public Object insertAll(final List<? extends MixtureAudioInfo> items,
      final Continuation<? super List<Long>> $completion) {
    // The whole list is inserted in one transaction and one row id comes back per item, in list
    // order.
    return DBUtil.performSuspending(__db, false, true, new MixtureAudioInfoListTask(this, items, 1), (Continuation) $completion);
  }

  @Override
  public Object insertIgnore(final MixtureAudioInfo item,
      final Continuation<? super Long> $completion) {
    // Same transaction setup as insert, but an existing conflicting row is left untouched.
    return DBUtil.performSuspending(__db, false, true, new MixtureAudioInfoTask(this, item, 1), (Continuation) $completion);
  }

  @Override
  public Object update(final MixtureAudioInfo item, final Continuation<? super Integer> $completion) {
    // Single-entity update in a transaction; completes with the count of rows changed.
    return DBUtil.performSuspending(__db, false, true, new MixtureAudioInfoTask(this, item, 3), (Continuation) $completion);
  }

  @Override
  public Object updateAll(final List<? extends MixtureAudioInfo> items,
      final Continuation<? super Integer> $completion) {
    // Updates every item by its own id within one transaction and completes with the total of rows
    // changed.
    return DBUtil.performSuspending(__db, false, true, new MixtureAudioInfoListTask(this, items, 2), (Continuation) $completion);
  }

  // Runs the interface's default upsert inside a transaction.
  @Override
  public Object upsert(final MixtureAudioInfo item, final Continuation<? super Long> $completion) {
    // The task here is given a continuation rather than a connection, as runUpsert shows, because
    // the default method it reaches is itself suspending.
    return DBUtil.performInTransactionSuspending(__db, new MixtureAudioInfoTask(this, item, 4), (Continuation) $completion);
  }

  // Runs the interface's default upsertAll inside a transaction.
  @Override
  public Object upsertAll(final List<? extends MixtureAudioInfo> items,
      final Continuation<? super List<Long>> $completion) {
    // The List<Long> completed is whatever the interface's default upsertAll returns.
    return DBUtil.performInTransactionSuspending(__db, new MixtureAudioInfoListTask(this, items, 0), (Continuation) $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<MixtureAudioInfo>> $completion) {
    // Unfiltered and without ORDER BY, so rows come back in whatever order SQLite scans them.
    final String _sql = "SELECT * FROM mix_audio_info";
    // Read-only and outside a transaction (true, false); an empty table yields an empty list, not
    // null.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are resolved by name once, before stepping, because SELECT * fixes no positions
        // in code; a missing column throws here instead of filling the wrong fields.
        final int _columnIndexOfMixName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_name");
        final int _columnIndexOfMixDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_description");
        final int _columnIndexOfUniqueMixId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unique_mix_id");
        final int _columnIndexOfAudioMappingString = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audio_mapping_string");
        final int _columnIndexOfCollectTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collect_time");
        final int _columnIndexOfVideoUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "video_url");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final List<MixtureAudioInfo> _result = new ArrayList<MixtureAudioInfo>();
        // Each step moves to the next row; the loop ends when step returns false after the last
        // row.
        while (_stmt.step()) {
          final MixtureAudioInfo _item;
          final String _tmpMixName;
          // Text columns check isNull first so that a stored NULL comes back as a Java null.
          if (_stmt.isNull(_columnIndexOfMixName)) {
            _tmpMixName = null;
          } else {
            _tmpMixName = _stmt.getText(_columnIndexOfMixName);
          }
          final String _tmpMixDescription;
          if (_stmt.isNull(_columnIndexOfMixDescription)) {
            _tmpMixDescription = null;
          } else {
            _tmpMixDescription = _stmt.getText(_columnIndexOfMixDescription);
          }
          final String _tmpUniqueMixId;
          if (_stmt.isNull(_columnIndexOfUniqueMixId)) {
            _tmpUniqueMixId = null;
          } else {
            _tmpUniqueMixId = _stmt.getText(_columnIndexOfUniqueMixId);
          }
          final String _tmpAudioMappingString;
          if (_stmt.isNull(_columnIndexOfAudioMappingString)) {
            _tmpAudioMappingString = null;
          } else {
            _tmpAudioMappingString = _stmt.getText(_columnIndexOfAudioMappingString);
          }
          final long _tmpCollectTime;
          // Read without a null check; SQLite's integer conversion turns a NULL collect_time into
          // 0.
          _tmpCollectTime = _stmt.getLong(_columnIndexOfCollectTime);
          final String _tmpVideoUrl;
          if (_stmt.isNull(_columnIndexOfVideoUrl)) {
            _tmpVideoUrl = null;
          } else {
            _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl);
          }
          // The constructor takes only the six data fields, so the stored id is applied afterwards
          // with setId; without that line a loaded entity would not carry its row's id, and
          // passing it to update or delete would not target that row.
          _item = new MixtureAudioInfo(_tmpMixName,_tmpMixDescription,_tmpUniqueMixId,_tmpAudioMappingString,_tmpCollectTime,_tmpVideoUrl);
          _item.setId(_stmt.getLong(_columnIndexOfId));
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Flow<List<MixtureAudioInfo>> getAllFlow() {
    final String _sql = "SELECT * FROM mix_audio_info";
    // The block runs when the Flow is collected and again whenever mix_audio_info is invalidated,
    // for example by the writes in this class, emitting a fresh list each time; false keeps the
    // query outside a transaction.
    return FlowUtil.createFlow(__db, false, new String[] {"mix_audio_info"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Mapping matches getAll column for column; a schema change has to be applied to every
        // reader in this class.
        final int _columnIndexOfMixName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_name");
        final int _columnIndexOfMixDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_description");
        final int _columnIndexOfUniqueMixId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unique_mix_id");
        final int _columnIndexOfAudioMappingString = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audio_mapping_string");
        final int _columnIndexOfCollectTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collect_time");
        final int _columnIndexOfVideoUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "video_url");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final List<MixtureAudioInfo> _result = new ArrayList<MixtureAudioInfo>();
        while (_stmt.step()) {
          final MixtureAudioInfo _item;
          final String _tmpMixName;
          if (_stmt.isNull(_columnIndexOfMixName)) {
            _tmpMixName = null;
          } else {
            _tmpMixName = _stmt.getText(_columnIndexOfMixName);
          }
          final String _tmpMixDescription;
          if (_stmt.isNull(_columnIndexOfMixDescription)) {
            _tmpMixDescription = null;
          } else {
            _tmpMixDescription = _stmt.getText(_columnIndexOfMixDescription);
          }
          final String _tmpUniqueMixId;
          if (_stmt.isNull(_columnIndexOfUniqueMixId)) {
            _tmpUniqueMixId = null;
          } else {
            _tmpUniqueMixId = _stmt.getText(_columnIndexOfUniqueMixId);
          }
          final String _tmpAudioMappingString;
          if (_stmt.isNull(_columnIndexOfAudioMappingString)) {
            _tmpAudioMappingString = null;
          } else {
            _tmpAudioMappingString = _stmt.getText(_columnIndexOfAudioMappingString);
          }
          final long _tmpCollectTime;
          _tmpCollectTime = _stmt.getLong(_columnIndexOfCollectTime);
          final String _tmpVideoUrl;
          if (_stmt.isNull(_columnIndexOfVideoUrl)) {
            _tmpVideoUrl = null;
          } else {
            _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl);
          }
          _item = new MixtureAudioInfo(_tmpMixName,_tmpMixDescription,_tmpUniqueMixId,_tmpAudioMappingString,_tmpCollectTime,_tmpVideoUrl);
          _item.setId(_stmt.getLong(_columnIndexOfId));
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public LiveData<List<MixtureAudioInfo>> getAllLiveData() {
    // The invalidation tracker reruns the block when mix_audio_info changes while the LiveData is
    // observed and posts the new list; here the SQL string is built inside the block instead of
    // before it.
    return __db.getInvalidationTracker().createLiveData(new String[] {"mix_audio_info"}, false, (_connection) -> {
      final String _sql = "SELECT * FROM mix_audio_info";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfMixName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_name");
        final int _columnIndexOfMixDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_description");
        final int _columnIndexOfUniqueMixId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unique_mix_id");
        final int _columnIndexOfAudioMappingString = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audio_mapping_string");
        final int _columnIndexOfCollectTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collect_time");
        final int _columnIndexOfVideoUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "video_url");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final List<MixtureAudioInfo> _result = new ArrayList<MixtureAudioInfo>();
        while (_stmt.step()) {
          final MixtureAudioInfo _item;
          final String _tmpMixName;
          if (_stmt.isNull(_columnIndexOfMixName)) {
            _tmpMixName = null;
          } else {
            _tmpMixName = _stmt.getText(_columnIndexOfMixName);
          }
          final String _tmpMixDescription;
          if (_stmt.isNull(_columnIndexOfMixDescription)) {
            _tmpMixDescription = null;
          } else {
            _tmpMixDescription = _stmt.getText(_columnIndexOfMixDescription);
          }
          final String _tmpUniqueMixId;
          if (_stmt.isNull(_columnIndexOfUniqueMixId)) {
            _tmpUniqueMixId = null;
          } else {
            _tmpUniqueMixId = _stmt.getText(_columnIndexOfUniqueMixId);
          }
          final String _tmpAudioMappingString;
          if (_stmt.isNull(_columnIndexOfAudioMappingString)) {
            _tmpAudioMappingString = null;
          } else {
            _tmpAudioMappingString = _stmt.getText(_columnIndexOfAudioMappingString);
          }
          final long _tmpCollectTime;
          _tmpCollectTime = _stmt.getLong(_columnIndexOfCollectTime);
          final String _tmpVideoUrl;
          if (_stmt.isNull(_columnIndexOfVideoUrl)) {
            _tmpVideoUrl = null;
          } else {
            _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl);
          }
          _item = new MixtureAudioInfo(_tmpMixName,_tmpMixDescription,_tmpUniqueMixId,_tmpAudioMappingString,_tmpCollectTime,_tmpVideoUrl);
          _item.setId(_stmt.getLong(_columnIndexOfId));
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object getById(final long id, final Continuation<? super MixtureAudioInfo> $completion) {
    // The id is bound as a long parameter rather than placed into the SQL text.
    final String _sql = "SELECT * FROM mix_audio_info WHERE id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        final int _columnIndexOfMixName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_name");
        final int _columnIndexOfMixDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_description");
        final int _columnIndexOfUniqueMixId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unique_mix_id");
        final int _columnIndexOfAudioMappingString = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audio_mapping_string");
        final int _columnIndexOfCollectTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collect_time");
        final int _columnIndexOfVideoUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "video_url");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final MixtureAudioInfo _result;
        // Only one step is taken, so at most the first matching row is mapped; no match leaves the
        // result null, and the caller receives null.
        if (_stmt.step()) {
          final String _tmpMixName;
          if (_stmt.isNull(_columnIndexOfMixName)) {
            _tmpMixName = null;
          } else {
            _tmpMixName = _stmt.getText(_columnIndexOfMixName);
          }
          final String _tmpMixDescription;
          if (_stmt.isNull(_columnIndexOfMixDescription)) {
            _tmpMixDescription = null;
          } else {
            _tmpMixDescription = _stmt.getText(_columnIndexOfMixDescription);
          }
          final String _tmpUniqueMixId;
          if (_stmt.isNull(_columnIndexOfUniqueMixId)) {
            _tmpUniqueMixId = null;
          } else {
            _tmpUniqueMixId = _stmt.getText(_columnIndexOfUniqueMixId);
          }
          final String _tmpAudioMappingString;
          if (_stmt.isNull(_columnIndexOfAudioMappingString)) {
            _tmpAudioMappingString = null;
          } else {
            _tmpAudioMappingString = _stmt.getText(_columnIndexOfAudioMappingString);
          }
          final long _tmpCollectTime;
          _tmpCollectTime = _stmt.getLong(_columnIndexOfCollectTime);
          final String _tmpVideoUrl;
          if (_stmt.isNull(_columnIndexOfVideoUrl)) {
            _tmpVideoUrl = null;
          } else {
            _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl);
          }
          _result = new MixtureAudioInfo(_tmpMixName,_tmpMixDescription,_tmpUniqueMixId,_tmpAudioMappingString,_tmpCollectTime,_tmpVideoUrl);
          // Same setId after construction as in getAll, needed because the constructor has no id
          // parameter.
          _result.setId(_stmt.getLong(_columnIndexOfId));
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getByUniqueMixId(final String uniqueMixId,
      final Continuation<? super MixtureAudioInfo> $completion) {
    final String _sql = "SELECT * FROM mix_audio_info WHERE unique_mix_id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null argument binds SQL NULL, and unique_mix_id = NULL is never true in SQL, so
        // getByUniqueMixId(null) completes with null even if some rows have a NULL unique_mix_id.
        if (uniqueMixId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, uniqueMixId);
        }
        final int _columnIndexOfMixName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_name");
        final int _columnIndexOfMixDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_description");
        final int _columnIndexOfUniqueMixId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unique_mix_id");
        final int _columnIndexOfAudioMappingString = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audio_mapping_string");
        final int _columnIndexOfCollectTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collect_time");
        final int _columnIndexOfVideoUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "video_url");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final MixtureAudioInfo _result;
        // With no ORDER BY, if several rows share one unique_mix_id only the first row SQLite
        // returns is mapped and the rest are ignored.
        if (_stmt.step()) {
          final String _tmpMixName;
          if (_stmt.isNull(_columnIndexOfMixName)) {
            _tmpMixName = null;
          } else {
            _tmpMixName = _stmt.getText(_columnIndexOfMixName);
          }
          final String _tmpMixDescription;
          if (_stmt.isNull(_columnIndexOfMixDescription)) {
            _tmpMixDescription = null;
          } else {
            _tmpMixDescription = _stmt.getText(_columnIndexOfMixDescription);
          }
          final String _tmpUniqueMixId;
          if (_stmt.isNull(_columnIndexOfUniqueMixId)) {
            _tmpUniqueMixId = null;
          } else {
            _tmpUniqueMixId = _stmt.getText(_columnIndexOfUniqueMixId);
          }
          final String _tmpAudioMappingString;
          if (_stmt.isNull(_columnIndexOfAudioMappingString)) {
            _tmpAudioMappingString = null;
          } else {
            _tmpAudioMappingString = _stmt.getText(_columnIndexOfAudioMappingString);
          }
          final long _tmpCollectTime;
          _tmpCollectTime = _stmt.getLong(_columnIndexOfCollectTime);
          final String _tmpVideoUrl;
          if (_stmt.isNull(_columnIndexOfVideoUrl)) {
            _tmpVideoUrl = null;
          } else {
            _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl);
          }
          _result = new MixtureAudioInfo(_tmpMixName,_tmpMixDescription,_tmpUniqueMixId,_tmpAudioMappingString,_tmpCollectTime,_tmpVideoUrl);
          _result.setId(_stmt.getLong(_columnIndexOfId));
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // The bodies of the write tasks (MixtureAudioInfoTask, MixtureAudioInfoListTask), which run them
  // on the connection or, for the upserts, through the interface's default methods.
  static Long runInsert(MixAudioInfoDatabase_MixAudioInfoDao_Impl dao, MixtureAudioInfo info, SQLiteConnection connection) {
    // Uses the replace adapter on the connection DBUtil opened for the surrounding transaction and
    // returns the written row's id.
    return dao.__insertAdapterOfMixtureAudioInfo.insertAndReturnId(connection, info);
  }

  static Long runInsertIgnore(MixAudioInfoDatabase_MixAudioInfoDao_Impl dao, MixtureAudioInfo info, SQLiteConnection connection) {
    // Same call on the ignore adapter, so a conflicting row stays as it was.
    return dao.__insertAdapterOfMixtureAudioInfo_1.insertAndReturnId(connection, info);
  }

  static Integer runDelete(MixAudioInfoDatabase_MixAudioInfoDao_Impl dao, MixtureAudioInfo info, SQLiteConnection connection) {
    // handle runs the DELETE once and returns how many rows it removed.
    return dao.__deleteAdapterOfMixtureAudioInfo.handle(connection, info);
  }

  static Integer runUpdate(MixAudioInfoDatabase_MixAudioInfoDao_Impl dao, MixtureAudioInfo info, SQLiteConnection connection) {
    // handle runs the UPDATE once and returns the count of rows it changed.
    return dao.__updateAdapterOfMixtureAudioInfo.handle(connection, info);
  }

  static Object runUpsert(MixAudioInfoDatabase_MixAudioInfoDao_Impl dao, MixtureAudioInfo info, Continuation continuation) {
    // Takes a continuation instead of a connection: the work goes to the interface's default
    // upsert, which runs inside the transaction opened by upsert above.
    return dao.defaultUpsert(info, continuation);
  }

  static List<Long> runInsertAll(MixAudioInfoDatabase_MixAudioInfoDao_Impl dao, List list, SQLiteConnection connection) {
    // Inserts each list element in turn with the replace adapter and gathers the ids in list
    // order.
    return dao.__insertAdapterOfMixtureAudioInfo.insertAndReturnIdsList(connection, list);
  }

  static Integer runUpdateAll(MixAudioInfoDatabase_MixAudioInfoDao_Impl dao, List list, SQLiteConnection connection) {
    // handleMultiple runs the UPDATE for each element and adds up the changed-row counts; for
    // three entities where one id has no row, the result is 2.
    return dao.__updateAdapterOfMixtureAudioInfo.handleMultiple(connection, list);
  }

  static Integer runDeleteAll(MixAudioInfoDatabase_MixAudioInfoDao_Impl dao, List list, SQLiteConnection connection) {
    // Same summing over the list, counting deleted rows.
    return dao.__deleteAdapterOfMixtureAudioInfo.handleMultiple(connection, list);
  }

  static Object runUpsertAll(MixAudioInfoDatabase_MixAudioInfoDao_Impl dao, List list, Continuation continuation) {
    // Hands list upserts to the interface's default body, under the transaction opened by
    // upsertAll.
    return dao.defaultUpsertAll(list, continuation);
  }

  private Object defaultUpsert(MixtureAudioInfo info, Continuation continuation) {
    // Interface.super calls are only allowed from an instance of the implementing class, so the
    // static run methods need this private instance bridge to reach the default upsert.
    return MixAudioInfoDatabase.MixAudioInfoDao.super.upsert(info, continuation);
  }

  private Object defaultUpsertAll(List list, Continuation continuation) {
    // Same bridge, for the default upsertAll.
    return MixAudioInfoDatabase.MixAudioInfoDao.super.upsertAll(list, continuation);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are required: every column maps to a String or a long read straight from
    // the statement.
    return Collections.emptyList();
  }
}
