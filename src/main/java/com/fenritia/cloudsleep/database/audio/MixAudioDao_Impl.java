/*
 * Implements MixAudioDao over the mix_audio table using Room. The constructor builds four
 * statement adapters (replace-insert, ignore-insert, delete by id, update by id) whose bind
 * methods copy MixAudio getters into numbered SQL parameters. The write methods hand a task to
 * DBUtil, which runs it in a write transaction; the task then calls back into the static run
 * helpers that drive those adapters. Each read prepares a SELECT, looks up column positions by
 * name and rebuilds every row as a MixAudio, converting origin text with MixAudioConverters and
 * setting id after construction. The Flow and LiveData variants rerun the same query whenever Room
 * reports that mix_audio has changed.
 */
package com.fenritia.cloudsleep.database.audio;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * The suppressions cover the raw Continuation casts in the write methods and the raw List
 * parameters of the static helpers.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MixAudioDao_Impl implements MixAudioDao {
  // Every statement, transaction and invalidation observer in this class goes through this
  // database.
  private final RoomDatabase __db;

  // INSERT OR REPLACE adapter used by insert and insertAll: if the new row clashes with an
  // existing row on a unique key, SQLite deletes the old row and writes the new one instead of
  // failing.
  private final EntityInsertAdapter<MixAudio> __insertAdapterOfMixAudio;

  // INSERT OR IGNORE adapter, used only by insertIgnore: a clashing row leaves the table unchanged
  // and the statement does not fail.
  private final EntityInsertAdapter<MixAudio> __insertAdapterOfMixAudio_1;

  // Delete adapter shared by delete and deleteAll; it matches rows by id alone.
  private final EntityDeleteOrUpdateAdapter<MixAudio> __deleteAdapterOfMixAudio;

  // Update adapter shared by update and updateAll; OR ABORT makes a constraint violation fail the
  // statement with an exception.
  private final EntityDeleteOrUpdateAdapter<MixAudio> __updateAdapterOfMixAudio;

  public MixAudioDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfMixAudio = new EntityInsertAdapter<MixAudio>() {
      @Override
      @NonNull
      public String createQuery() {
        // The column list fixes the parameter order, so bind must fill slots 1 to 7 in exactly
        // this order. The id goes through nullif, so an id of 0 reaches the table as NULL. For an
        // INTEGER PRIMARY KEY column, SQLite then picks a fresh row id.
        return "INSERT OR REPLACE INTO `mix_audio` (`mix_name`,`mix_description`,`audio_mapping_string`,`unique_mix_id`,`collect_time`,`origin`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement, @NonNull final MixAudio entity) {
        // Each nullable text field is bound through bindNull when absent, so the column stores SQL
        // NULL rather than an empty value.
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
        if (entity.getAudioMappingString() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getAudioMappingString());
        }
        if (entity.getUniqueMixId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getUniqueMixId());
        }
        // collect_time is a primitive long, so it is always bound as a number and never as NULL.
        statement.bindLong(5, entity.getCollectTime());
        // origin is stored as the text that MixAudioConverters produces; a null result from the
        // converter is stored as NULL.
        final String _tmp = MixAudioConverters.fromOrigin(entity.getOrigin());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp);
        }
        // Example: an id of 0 becomes NULL through nullif and a new row is created. An id of 5
        // stays 5, so under REPLACE it overwrites any existing row 5.
        statement.bindLong(7, entity.getId());
      }
    };
    this.__insertAdapterOfMixAudio_1 = new EntityInsertAdapter<MixAudio>() {
      @Override
      @NonNull
      public String createQuery() {
        // Same columns and bindings as the replace adapter; only the conflict clause differs, so
        // any change to one bind method must be made to the other.
        return "INSERT OR IGNORE INTO `mix_audio` (`mix_name`,`mix_description`,`audio_mapping_string`,`unique_mix_id`,`collect_time`,`origin`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement, @NonNull final MixAudio entity) {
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
        if (entity.getAudioMappingString() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getAudioMappingString());
        }
        if (entity.getUniqueMixId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getUniqueMixId());
        }
        statement.bindLong(5, entity.getCollectTime());
        final String _tmp = MixAudioConverters.fromOrigin(entity.getOrigin());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp);
        }
        statement.bindLong(7, entity.getId());
      }
    };
    this.__deleteAdapterOfMixAudio = new EntityDeleteOrUpdateAdapter<MixAudio>() {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM `mix_audio` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement, @NonNull final MixAudio entity) {
        // Only the id is bound; the entity's other fields are ignored. An id that no row has
        // deletes nothing and is counted as 0 changed rows.
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfMixAudio = new EntityDeleteOrUpdateAdapter<MixAudio>() {
      @Override
      @NonNull
      public String createQuery() {
        // id appears twice, once in SET and once in WHERE, so the statement needs eight
        // parameters.
        return "UPDATE OR ABORT `mix_audio` SET `mix_name` = ?,`mix_description` = ?,`audio_mapping_string` = ?,`unique_mix_id` = ?,`collect_time` = ?,`origin` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement, @NonNull final MixAudio entity) {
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
        if (entity.getAudioMappingString() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getAudioMappingString());
        }
        if (entity.getUniqueMixId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getUniqueMixId());
        }
        statement.bindLong(5, entity.getCollectTime());
        final String _tmp = MixAudioConverters.fromOrigin(entity.getOrigin());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp);
        }
        // Slot 7 writes the id back unchanged and slot 8 selects the row. For example, id 12 gives
        // SET ... id = 12 WHERE id = 12. An id with no matching row updates nothing.
        statement.bindLong(7, entity.getId());
        statement.bindLong(8, entity.getId());
      }
    };
  }

  // The flags mean a writable connection (not read-only) inside a transaction; the call suspends
  // until the task has run.
  @Override
  public Object insert(final MixAudio mixAudio, final Continuation<? super Long> $completion) {
    return DBUtil.performSuspending(__db, false, true, new MixAudioTask(this, mixAudio, 1), (Continuation) $completion);
  }

  @Override
  public Object insertAll(final List<? extends MixAudio> items,
      final Continuation<? super List<Long>> $completion) {
    // The whole list runs in one transaction, so an exception part way through rolls back the rows
    // already written from that list.
    return DBUtil.performSuspending(__db, false, true, new MixAudioListTask(this, items, 0), (Continuation) $completion);
  }

  @Override
  public Object insertIgnore(final MixAudio mixAudio, final Continuation<? super Long> $completion) {
    // Same write-transaction setup as insert, but the task is built with a different code.
    return DBUtil.performSuspending(__db, false, true, new MixAudioTask(this, mixAudio, 2), (Continuation) $completion);
  }

  @Override
  public Object delete(final MixAudio mixAudio, final Continuation<? super Integer> $completion) {
    // Runs in a write transaction; the result is the number of rows removed.
    return DBUtil.performSuspending(__db, false, true, new MixAudioTask(this, mixAudio, 3), (Continuation) $completion);
  }

  @Override
  public Object deleteAll(final List<? extends MixAudio> items,
      final Continuation<? super Integer> $completion) {
    // One transaction for the whole list, so a failure removes none of the list's rows.
    return DBUtil.performSuspending(__db, false, true, new MixAudioListTask(this, items, 2), (Continuation) $completion);
  }

  @Override
  public Object update(final MixAudio mixAudio, final Continuation<? super Integer> $completion) {
    // Runs in a write transaction; the result is the number of rows changed.
    return DBUtil.performSuspending(__db, false, true, new MixAudioTask(this, mixAudio, 4), (Continuation) $completion);
  }

  @Override
  public Object updateAll(final List<? extends MixAudio> items,
      final Continuation<? super Integer> $completion) {
    // One transaction for the whole list; a constraint failure aborts the statement and rolls the
    // list back.
    return DBUtil.performSuspending(__db, false, true, new MixAudioListTask(this, items, 1), (Continuation) $completion);
  }

  @Override
  public Object upsert(final MixAudio mixAudio, final Continuation<? super Long> $completion) {
    // Unlike the other writes, the task here calls the interface's suspending default upsert.
    // performInTransactionSuspending keeps every step of that default inside one transaction, so
    // those steps commit or roll back together.
    return DBUtil.performInTransactionSuspending(__db, new MixAudioTask(this, mixAudio, 0), (Continuation) $completion);
  }

  @Override
  public Object upsertAll(final List<? extends MixAudio> items,
      final Continuation<? super List<Long>> $completion) {
    // The list version likewise runs the interface's default upsertAll inside one transaction.
    return DBUtil.performInTransactionSuspending(__db, new MixAudioListTask(this, items, 3), (Continuation) $completion);
  }

  @Override
  public Object getById(final long id, final Continuation<? super MixAudio> $completion) {
    final String _sql = "SELECT * FROM mix_audio WHERE id = ?";
    // The flags mean a read-only connection with no transaction.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // Column positions are resolved by name once, before any row is read. A column missing
        // from the result throws an exception instead of silently reading the wrong position.
        final int _columnIndexOfMixName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_name");
        final int _columnIndexOfMixDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_description");
        final int _columnIndexOfAudioMappingString = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audio_mapping_string");
        final int _columnIndexOfUniqueMixId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unique_mix_id");
        final int _columnIndexOfCollectTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collect_time");
        final int _columnIndexOfOrigin = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "origin");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final MixAudio _result;
        // Only the first row is read. An empty result returns null instead of throwing.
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
          final String _tmpAudioMappingString;
          if (_stmt.isNull(_columnIndexOfAudioMappingString)) {
            _tmpAudioMappingString = null;
          } else {
            _tmpAudioMappingString = _stmt.getText(_columnIndexOfAudioMappingString);
          }
          final String _tmpUniqueMixId;
          if (_stmt.isNull(_columnIndexOfUniqueMixId)) {
            _tmpUniqueMixId = null;
          } else {
            _tmpUniqueMixId = _stmt.getText(_columnIndexOfUniqueMixId);
          }
          final long _tmpCollectTime;
          // getLong reads a NULL collect_time as 0.
          _tmpCollectTime = _stmt.getLong(_columnIndexOfCollectTime);
          final MixAudioOrigin _tmpOrigin;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfOrigin)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfOrigin);
          }
          // The stored text, or null, is passed to the converter, which decides what
          // MixAudioOrigin a missing value becomes.
          _tmpOrigin = MixAudioConverters.toOrigin(_tmp);
          // The constructor takes the six data fields but not the id, so the id is set afterwards.
          // Without setId the returned entity would keep its default id.
          _result = new MixAudio(_tmpMixName,_tmpMixDescription,_tmpAudioMappingString,_tmpUniqueMixId,_tmpCollectTime,_tmpOrigin);
          _result.setId(_stmt.getLong(_columnIndexOfId));
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // The statement is closed on every path, including when reading a row throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getByUniqueMixId(final String uniqueMixId,
      final Continuation<? super MixAudio> $completion) {
    final String _sql = "SELECT * FROM mix_audio WHERE unique_mix_id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null argument binds NULL. Because unique_mix_id = NULL is never true in SQL, a null id
        // finds no row and the method returns null.
        if (uniqueMixId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, uniqueMixId);
        }
        final int _columnIndexOfMixName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_name");
        final int _columnIndexOfMixDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_description");
        final int _columnIndexOfAudioMappingString = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audio_mapping_string");
        final int _columnIndexOfUniqueMixId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unique_mix_id");
        final int _columnIndexOfCollectTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collect_time");
        final int _columnIndexOfOrigin = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "origin");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final MixAudio _result;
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
          final String _tmpAudioMappingString;
          if (_stmt.isNull(_columnIndexOfAudioMappingString)) {
            _tmpAudioMappingString = null;
          } else {
            _tmpAudioMappingString = _stmt.getText(_columnIndexOfAudioMappingString);
          }
          final String _tmpUniqueMixId;
          if (_stmt.isNull(_columnIndexOfUniqueMixId)) {
            _tmpUniqueMixId = null;
          } else {
            _tmpUniqueMixId = _stmt.getText(_columnIndexOfUniqueMixId);
          }
          final long _tmpCollectTime;
          _tmpCollectTime = _stmt.getLong(_columnIndexOfCollectTime);
          final MixAudioOrigin _tmpOrigin;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfOrigin)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfOrigin);
          }
          _tmpOrigin = MixAudioConverters.toOrigin(_tmp);
          _result = new MixAudio(_tmpMixName,_tmpMixDescription,_tmpAudioMappingString,_tmpUniqueMixId,_tmpCollectTime,_tmpOrigin);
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
  public Object getAll(final Continuation<? super List<MixAudio>> $completion) {
    final String _sql = "SELECT * FROM mix_audio";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfMixName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_name");
        final int _columnIndexOfMixDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_description");
        final int _columnIndexOfAudioMappingString = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audio_mapping_string");
        final int _columnIndexOfUniqueMixId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unique_mix_id");
        final int _columnIndexOfCollectTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collect_time");
        final int _columnIndexOfOrigin = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "origin");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        // An empty table gives an empty list, never null.
        final List<MixAudio> _result = new ArrayList<MixAudio>();
        // The query has no ORDER BY, so the list follows whatever order SQLite returns the rows
        // in.
        while (_stmt.step()) {
          final MixAudio _item;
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
          final String _tmpAudioMappingString;
          if (_stmt.isNull(_columnIndexOfAudioMappingString)) {
            _tmpAudioMappingString = null;
          } else {
            _tmpAudioMappingString = _stmt.getText(_columnIndexOfAudioMappingString);
          }
          final String _tmpUniqueMixId;
          if (_stmt.isNull(_columnIndexOfUniqueMixId)) {
            _tmpUniqueMixId = null;
          } else {
            _tmpUniqueMixId = _stmt.getText(_columnIndexOfUniqueMixId);
          }
          final long _tmpCollectTime;
          _tmpCollectTime = _stmt.getLong(_columnIndexOfCollectTime);
          final MixAudioOrigin _tmpOrigin;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfOrigin)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfOrigin);
          }
          _tmpOrigin = MixAudioConverters.toOrigin(_tmp);
          _item = new MixAudio(_tmpMixName,_tmpMixDescription,_tmpAudioMappingString,_tmpUniqueMixId,_tmpCollectTime,_tmpOrigin);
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
  public kotlinx.coroutines.flow.Flow<List<MixAudio>> getAllFlow() {
    final String _sql = "SELECT * FROM mix_audio";
    // The flow watches the mix_audio table and runs this block again to emit a fresh list after
    // each change. The false flag means each run happens outside a transaction.
    return FlowUtil.createFlow(__db, false, new String[] {"mix_audio"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfMixName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_name");
        final int _columnIndexOfMixDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_description");
        final int _columnIndexOfAudioMappingString = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audio_mapping_string");
        final int _columnIndexOfUniqueMixId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unique_mix_id");
        final int _columnIndexOfCollectTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collect_time");
        final int _columnIndexOfOrigin = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "origin");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final List<MixAudio> _result = new ArrayList<MixAudio>();
        while (_stmt.step()) {
          final MixAudio _item;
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
          final String _tmpAudioMappingString;
          if (_stmt.isNull(_columnIndexOfAudioMappingString)) {
            _tmpAudioMappingString = null;
          } else {
            _tmpAudioMappingString = _stmt.getText(_columnIndexOfAudioMappingString);
          }
          final String _tmpUniqueMixId;
          if (_stmt.isNull(_columnIndexOfUniqueMixId)) {
            _tmpUniqueMixId = null;
          } else {
            _tmpUniqueMixId = _stmt.getText(_columnIndexOfUniqueMixId);
          }
          final long _tmpCollectTime;
          _tmpCollectTime = _stmt.getLong(_columnIndexOfCollectTime);
          final MixAudioOrigin _tmpOrigin;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfOrigin)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfOrigin);
          }
          _tmpOrigin = MixAudioConverters.toOrigin(_tmp);
          _item = new MixAudio(_tmpMixName,_tmpMixDescription,_tmpAudioMappingString,_tmpUniqueMixId,_tmpCollectTime,_tmpOrigin);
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
  public LiveData<List<MixAudio>> getAllLiveData() {
    final String _sql = "SELECT * FROM mix_audio";
    // The LiveData is recomputed with the same mapping as getAll whenever the invalidation tracker
    // reports mix_audio as changed.
    return __db.getInvalidationTracker().createLiveData(new String[] {"mix_audio"}, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfMixName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_name");
        final int _columnIndexOfMixDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mix_description");
        final int _columnIndexOfAudioMappingString = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "audio_mapping_string");
        final int _columnIndexOfUniqueMixId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unique_mix_id");
        final int _columnIndexOfCollectTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "collect_time");
        final int _columnIndexOfOrigin = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "origin");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final List<MixAudio> _result = new ArrayList<MixAudio>();
        while (_stmt.step()) {
          final MixAudio _item;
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
          final String _tmpAudioMappingString;
          if (_stmt.isNull(_columnIndexOfAudioMappingString)) {
            _tmpAudioMappingString = null;
          } else {
            _tmpAudioMappingString = _stmt.getText(_columnIndexOfAudioMappingString);
          }
          final String _tmpUniqueMixId;
          if (_stmt.isNull(_columnIndexOfUniqueMixId)) {
            _tmpUniqueMixId = null;
          } else {
            _tmpUniqueMixId = _stmt.getText(_columnIndexOfUniqueMixId);
          }
          final long _tmpCollectTime;
          _tmpCollectTime = _stmt.getLong(_columnIndexOfCollectTime);
          final MixAudioOrigin _tmpOrigin;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfOrigin)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfOrigin);
          }
          _tmpOrigin = MixAudioConverters.toOrigin(_tmp);
          _item = new MixAudio(_tmpMixName,_tmpMixDescription,_tmpAudioMappingString,_tmpUniqueMixId,_tmpCollectTime,_tmpOrigin);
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
  public Object deleteByUniqueMixId(final String uniqueMixId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM mix_audio WHERE unique_mix_id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null argument binds NULL. Because = NULL matches nothing, the call deletes nothing and
        // returns 0.
        if (uniqueMixId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, uniqueMixId);
        }
        // A single step runs the DELETE; the statement returns no rows to read.
        _stmt.step();
        // The count is read from the same connection right after the DELETE, so it reflects only
        // this statement. For example, it is 1 when one row had that id.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // The bodies of the write tasks (MixAudioTask, MixAudioListTask), which run them on the
  // connection or, for the upserts, through the interface's default methods.
  static Long runInsert(MixAudioDao_Impl dao, MixAudio audio, SQLiteConnection connection) {
    // Returns the row id that the replace adapter reports for the inserted row.
    return dao.__insertAdapterOfMixAudio.insertAndReturnId(connection, audio);
  }

  static Long runInsertIgnore(MixAudioDao_Impl dao, MixAudio audio, SQLiteConnection connection) {
    // Uses the IGNORE adapter, so a clash leaves the table as it was.
    return dao.__insertAdapterOfMixAudio_1.insertAndReturnId(connection, audio);
  }

  static Integer runDelete(MixAudioDao_Impl dao, MixAudio audio, SQLiteConnection connection) {
    // Returns how many rows the delete by id removed.
    return dao.__deleteAdapterOfMixAudio.handle(connection, audio);
  }

  static Integer runUpdate(MixAudioDao_Impl dao, MixAudio audio, SQLiteConnection connection) {
    // Returns how many rows the update by id changed.
    return dao.__updateAdapterOfMixAudio.handle(connection, audio);
  }

  static Object runUpsert(MixAudioDao_Impl dao, MixAudio audio, Continuation continuation) {
    // A static method cannot use MixAudioDao.super, so this goes through the private instance
    // bridge below.
    return dao.defaultUpsert(audio, continuation);
  }

  static List<Long> runInsertAll(MixAudioDao_Impl dao, List list, SQLiteConnection connection) {
    // Inserts each entity with the replace adapter and collects their row ids in list order.
    return dao.__insertAdapterOfMixAudio.insertAndReturnIdsList(connection, list);
  }

  static Integer runUpdateAll(MixAudioDao_Impl dao, List list, SQLiteConnection connection) {
    // Runs the update once per entity and returns the total number of rows changed.
    return dao.__updateAdapterOfMixAudio.handleMultiple(connection, list);
  }

  static Integer runDeleteAll(MixAudioDao_Impl dao, List list, SQLiteConnection connection) {
    // Runs the delete once per entity and returns the total number of rows removed.
    return dao.__deleteAdapterOfMixAudio.handleMultiple(connection, list);
  }

  static Object runUpsertAll(MixAudioDao_Impl dao, List list, Continuation continuation) {
    // Like runUpsert, this goes through an instance bridge to reach the interface's default
    // method.
    return dao.defaultUpsertAll(list, continuation);
  }

  // Java allows MixAudioDao.super.upsert only inside an instance method of a class that implements
  // MixAudioDao directly, which is why this bridge exists.
  private Object defaultUpsert(MixAudio audio, Continuation continuation) {
    return MixAudioDao.super.upsert(audio, continuation);
  }

  // Bridge to the interface's default upsertAll, for the same reason as defaultUpsert.
  private Object defaultUpsertAll(List list, Continuation continuation) {
    return MixAudioDao.super.upsertAll(list, continuation);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // MixAudioConverters is called only through static methods, so no converter instance has to be
    // supplied to the database.
    return Collections.emptyList();
  }
}
