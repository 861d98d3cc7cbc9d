/*
 * Room-style data access for the sound_time_record table, whose SoundingTimeRecord rows hold four
 * long values plus a long id. The constructor builds four statement adapters once. The public
 * suspending methods hand their work to DBUtil as SoundingTimeRecordListTask or
 * SoundingTimeRecordAction objects or as method references, which call back through the static run
 * methods into private lambdas. Those lambdas either use the adapters or read rows directly. Reads
 * run read-only outside a transaction and writes run in a transaction, while the Flow and LiveData
 * queries watch the table name so they re-run after changes.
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
import kotlin.coroutines.Continuation;
import model.BaseAudio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SoundingTimeRecordDao_Impl implements SoundingTimeRecordDao {
    /**
     * The database that every public method runs against; it also supplies the invalidation
     * tracker used by getAllLiveData.
     */
    private final RoomDatabase __db;
    /**
     * Writes all five columns with INSERT OR REPLACE, so a row that conflicts on a key replaces
     * the existing row instead of failing. Used by insert and insertAll.
     */
    private final EntityInsertAdapter<SoundingTimeRecord> __insertAdapterOfSoundingTimeRecord;
    /**
     * Same columns and bindings as the replace adapter, but INSERT OR IGNORE skips a conflicting
     * row. Only insertIgnore uses it.
     */
    private final EntityInsertAdapter<SoundingTimeRecord> __insertIgnoreAdapterOfSoundingTimeRecord;
    /**
     * Matches rows by id alone, so only the id of the passed record matters. Used by delete and
     * deleteAll.
     */
    private final EntityDeleteOrUpdateAdapter<SoundingTimeRecord> __deleteAdapterOfSoundingTimeRecord;
    /**
     * Rewrites every column of the row found by id. Used by update and updateAll.
     */
    private final EntityDeleteOrUpdateAdapter<SoundingTimeRecord> __updateAdapterOfSoundingTimeRecord;

    public SoundingTimeRecordDao_Impl(@NonNull final RoomDatabase database) {
        __db = database;
        __insertAdapterOfSoundingTimeRecord = new EntityInsertAdapter<SoundingTimeRecord>() {
            @Override
            @NonNull
            public String createQuery() {
                // nullif(?, 0) sends NULL when the bound id is 0 and sends the id itself
                // otherwise. For example, a record with id 0 writes NULL into id, while a record
                // with id 7 writes 7.
                return "INSERT OR REPLACE INTO `sound_time_record` (`total_duration`,`last_listen_time`,`create_time`,`update_time`,`id`) VALUES (?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(@NonNull SQLiteStatement statement, @NonNull SoundingTimeRecord entity) {
                statement.bindLong(1, entity.getTotalDuration());
                statement.bindLong(2, entity.getLastListenTime());
                statement.bindLong(3, entity.getCreateTime());
                statement.bindLong(4, entity.getUpdateTime());
                // Parameter 5 feeds the nullif, so the id has to be bound last to match the column
                // order in the query.
                statement.bindLong(5, entity.getId());
            }
        };
        __insertIgnoreAdapterOfSoundingTimeRecord = new EntityInsertAdapter<SoundingTimeRecord>() {
            @Override
            @NonNull
            public String createQuery() {
                return "INSERT OR IGNORE INTO `sound_time_record` (`total_duration`,`last_listen_time`,`create_time`,`update_time`,`id`) VALUES (?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(@NonNull SQLiteStatement statement, @NonNull SoundingTimeRecord entity) {
                statement.bindLong(1, entity.getTotalDuration());
                statement.bindLong(2, entity.getLastListenTime());
                statement.bindLong(3, entity.getCreateTime());
                statement.bindLong(4, entity.getUpdateTime());
                statement.bindLong(5, entity.getId());
            }
        };
        __deleteAdapterOfSoundingTimeRecord = new EntityDeleteOrUpdateAdapter<SoundingTimeRecord>() {
            @Override
            @NonNull
            public String createQuery() {
                return "DELETE FROM `sound_time_record` WHERE `id` = ?";
            }

            @Override
            public void bind(@NonNull SQLiteStatement statement, @NonNull SoundingTimeRecord entity) {
                statement.bindLong(1, entity.getId());
            }
        };
        __updateAdapterOfSoundingTimeRecord = new EntityDeleteOrUpdateAdapter<SoundingTimeRecord>() {
            @Override
            @NonNull
            public String createQuery() {
                // The id is both set and matched from the same getter, so the row keeps its id. OR
                // ABORT makes a constraint violation abort this statement.
                return "UPDATE OR ABORT `sound_time_record` SET `total_duration` = ?,`last_listen_time` = ?,`create_time` = ?,`update_time` = ?,`id` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(@NonNull SQLiteStatement statement, @NonNull SoundingTimeRecord entity) {
                statement.bindLong(1, entity.getTotalDuration());
                statement.bindLong(2, entity.getLastListenTime());
                statement.bindLong(3, entity.getCreateTime());
                statement.bindLong(4, entity.getUpdateTime());
                statement.bindLong(5, entity.getId());
                // Parameter 6 fills WHERE `id` = ?. If no row has this id, the update changes
                // nothing.
                statement.bindLong(6, entity.getId());
            }
        };
    }

    /**
     * The static run methods let task objects and method references reach the private lambdas, and
     * each one only forwards its arguments.
     */
    public static Object runUpsert(SoundingTimeRecordDao_Impl impl, SoundingTimeRecord record, Continuation continuation) {
        return impl._lambda$upsert$7(record, continuation);
    }

    public static List runGetAllFlow(SQLiteConnection connection) {
        return _lambda$getAllFlow$11(connection);
    }

    public static SoundingTimeRecord runGetById(long id, SQLiteConnection connection) {
        return _lambda$getById$9(id, connection);
    }

    public static Integer runUpdate(SoundingTimeRecordDao_Impl impl, SoundingTimeRecord record, SQLiteConnection connection) {
        return impl._lambda$update$5(record, connection);
    }

    public static Integer runDelete(SoundingTimeRecordDao_Impl impl, SoundingTimeRecord record, SQLiteConnection connection) {
        return impl._lambda$delete$3(record, connection);
    }

    /**
     * Every column is bound and read as a long, so the DAO needs no type converters.
     */
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    public static Integer runUpdateAll(SoundingTimeRecordDao_Impl impl, List list, SQLiteConnection connection) {
        return impl._lambda$updateAll$6(list, connection);
    }

    public static List runInsertAll(SoundingTimeRecordDao_Impl impl, List list, SQLiteConnection connection) {
        return impl._lambda$insertAll$1(list, connection);
    }

    public static List runGetAllLiveData(SQLiteConnection connection) {
        return _lambda$getAllLiveData$12(connection);
    }

    public static List runGetAll(SQLiteConnection connection) {
        return _lambda$getAll$10(connection);
    }

    public static Object runUpsertAll(SoundingTimeRecordDao_Impl impl, List list, Continuation continuation) {
        return impl._lambda$upsertAll$8(list, continuation);
    }

    public static Integer runDeleteAll(SoundingTimeRecordDao_Impl impl, List list, SQLiteConnection connection) {
        return impl._lambda$deleteAll$4(list, connection);
    }

    public static Long runInsert(SoundingTimeRecordDao_Impl impl, SoundingTimeRecord record, SQLiteConnection connection) {
        return impl._lambda$insert$0(record, connection);
    }

    public static Long runInsertIgnore(SoundingTimeRecordDao_Impl impl, SoundingTimeRecord record, SQLiteConnection connection) {
        return impl._lambda$insertIgnore$2(record, connection);
    }

    /**
     * handle runs the delete for one record and returns the number of rows removed, which is 0
     * when no row has that id.
     */
    private Integer _lambda$delete$3(SoundingTimeRecord soundingTimeRecord, SQLiteConnection _connection) {
        return __deleteAdapterOfSoundingTimeRecord.handle(_connection, soundingTimeRecord);
    }

    /**
     * handleMultiple runs the statement once per record and returns the total number of rows
     * affected. An empty list gives 0.
     */
    private Integer _lambda$deleteAll$4(List list, SQLiteConnection _connection) {
        return __deleteAdapterOfSoundingTimeRecord.handleMultiple(_connection, list);
    }

    /**
     * Reads every row with no ORDER BY, so the list comes back in whatever order SQLite yields. An
     * empty table gives an empty list.
     */
    private static List _lambda$getAll$10(SQLiteConnection _connection) {
        final String sql = "SELECT * FROM sound_time_record";
        SQLiteStatement _stmt = _connection.prepare(sql);
        try {
            // Column positions are looked up by name once before stepping, so SELECT * keeps
            // working if the columns are reordered. A missing column throws before any row is
            // read.
            final int _columnIndexOfTotalDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total_duration");
            final int _columnIndexOfLastListenTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_listen_time");
            final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "create_time");
            final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "update_time");
            final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            final List<BaseAudio> _result = new ArrayList<>();
            // step returns false once the rows run out, which ends the loop.
            while (_stmt.step()) {
                final long _tmpTotalDuration;
                _tmpTotalDuration = _stmt.getLong(_columnIndexOfTotalDuration);
                final long _tmpLastListenTime;
                _tmpLastListenTime = _stmt.getLong(_columnIndexOfLastListenTime);
                final long _tmpCreateTime;
                _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
                final long _tmpUpdateTime;
                _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
                // The constructor takes only the four value columns, so the id has to be set
                // separately right after.
                final BaseAudio _item = new SoundingTimeRecord(_tmpTotalDuration, _tmpLastListenTime, _tmpCreateTime, _tmpUpdateTime);
                _item.setId(_stmt.getLong(_columnIndexOfId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }

    /**
     * Same query and mapping as the getAll lambda. FlowUtil calls it again each time the table
     * changes.
     */
    private static List _lambda$getAllFlow$11(SQLiteConnection _connection) {
        final String sql = "SELECT * FROM sound_time_record";
        SQLiteStatement _stmt = _connection.prepare(sql);
        try {
            final int _columnIndexOfTotalDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total_duration");
            final int _columnIndexOfLastListenTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_listen_time");
            final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "create_time");
            final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "update_time");
            final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            final List<BaseAudio> _result = new ArrayList<>();
            while (_stmt.step()) {
                final long _tmpTotalDuration;
                _tmpTotalDuration = _stmt.getLong(_columnIndexOfTotalDuration);
                final long _tmpLastListenTime;
                _tmpLastListenTime = _stmt.getLong(_columnIndexOfLastListenTime);
                final long _tmpCreateTime;
                _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
                final long _tmpUpdateTime;
                _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
                final BaseAudio _item = new SoundingTimeRecord(_tmpTotalDuration, _tmpLastListenTime, _tmpCreateTime, _tmpUpdateTime);
                _item.setId(_stmt.getLong(_columnIndexOfId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }

    /**
     * Same query and mapping again. The LiveData from getAllLiveData calls it to recompute its
     * value.
     */
    private static List _lambda$getAllLiveData$12(SQLiteConnection _connection) {
        final String sql = "SELECT * FROM sound_time_record";
        SQLiteStatement _stmt = _connection.prepare(sql);
        try {
            final int _columnIndexOfTotalDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total_duration");
            final int _columnIndexOfLastListenTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_listen_time");
            final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "create_time");
            final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "update_time");
            final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            final List<BaseAudio> _result = new ArrayList<>();
            while (_stmt.step()) {
                final long _tmpTotalDuration;
                _tmpTotalDuration = _stmt.getLong(_columnIndexOfTotalDuration);
                final long _tmpLastListenTime;
                _tmpLastListenTime = _stmt.getLong(_columnIndexOfLastListenTime);
                final long _tmpCreateTime;
                _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
                final long _tmpUpdateTime;
                _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
                final BaseAudio _item = new SoundingTimeRecord(_tmpTotalDuration, _tmpLastListenTime, _tmpCreateTime, _tmpUpdateTime);
                _item.setId(_stmt.getLong(_columnIndexOfId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }

    /**
     * Looks up one record by id. Only the first row is read, and null is returned when no row
     * matches.
     */
    private static SoundingTimeRecord _lambda$getById$9(long id, SQLiteConnection _connection) {
        final String sql = "SELECT * FROM sound_time_record WHERE id = ?";
        SQLiteStatement _stmt = _connection.prepare(sql);
        try {
            // Statement parameters in SQLite are numbered from 1.
            int _argIndex = 1;
            _stmt.bindLong(_argIndex, id);
            final int _columnIndexOfTotalDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total_duration");
            final int _columnIndexOfLastListenTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_listen_time");
            final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "create_time");
            final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "update_time");
            final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            final SoundingTimeRecord _result;
            if (_stmt.step()) {
                final long _tmpTotalDuration;
                _tmpTotalDuration = _stmt.getLong(_columnIndexOfTotalDuration);
                final long _tmpLastListenTime;
                _tmpLastListenTime = _stmt.getLong(_columnIndexOfLastListenTime);
                final long _tmpCreateTime;
                _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
                final long _tmpUpdateTime;
                _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
                _result = new SoundingTimeRecord(_tmpTotalDuration, _tmpLastListenTime, _tmpCreateTime, _tmpUpdateTime);
                _result.setId(_stmt.getLong(_columnIndexOfId));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }

    /**
     * Returns the row id that the adapter reports for this insert, as a Long.
     */
    private Long _lambda$insert$0(SoundingTimeRecord soundingTimeRecord, SQLiteConnection _connection) {
        return __insertAdapterOfSoundingTimeRecord.insertAndReturnId(_connection, soundingTimeRecord);
    }

    /**
     * Returns one id per record, in list order.
     */
    private List _lambda$insertAll$1(List list, SQLiteConnection _connection) {
        return __insertAdapterOfSoundingTimeRecord.insertAndReturnIdsList(_connection, list);
    }

    /**
     * Runs the INSERT OR IGNORE statement, so a record that conflicts leaves the stored row
     * unchanged.
     */
    private Long _lambda$insertIgnore$2(SoundingTimeRecord soundingTimeRecord, SQLiteConnection _connection) {
        return __insertIgnoreAdapterOfSoundingTimeRecord.insertAndReturnId(_connection, soundingTimeRecord);
    }

    /**
     * Returns the number of rows changed; 0 means no row had the record's id.
     */
    private Integer _lambda$update$5(SoundingTimeRecord soundingTimeRecord, SQLiteConnection _connection) {
        return __updateAdapterOfSoundingTimeRecord.handle(_connection, soundingTimeRecord);
    }

    private Integer _lambda$updateAll$6(List list, SQLiteConnection _connection) {
        return __updateAdapterOfSoundingTimeRecord.handleMultiple(_connection, list);
    }

    /**
     * Delegates to the default upsert of the SoundingTimeRecordDao interface and passes the
     * continuation through. The transaction around it comes from upsert below.
     */
    private Object _lambda$upsert$7(SoundingTimeRecord soundingTimeRecord, Continuation continuation) {
        return SoundingTimeRecordDao.super.upsert(soundingTimeRecord, continuation);
    }

    /**
     * Delegates to the interface's default upsertAll in the same way, inside the transaction
     * opened by upsertAll below.
     */
    private Object _lambda$upsertAll$8(List list, Continuation continuation) {
        return SoundingTimeRecordDao.super.upsertAll(list, continuation);
    }

    @Override
    public Object deleteAll(final List objs, final Continuation continuation) {
        // Kind 3 is not an explicit case in SoundingTimeRecordListTask, so it reaches the delete
        // branch by default. The arguments false and true mean not read-only and inside a
        // transaction.
        return DBUtil.performSuspending(__db, false, true, new SoundingTimeRecordListTask(this, objs, 3), continuation);
    }

    @Override
    public Object getAll(final Continuation continuation) {
        // Runs read-only (true) and without a transaction (false), as getById does.
        return DBUtil.performSuspending(__db, true, false, SoundingTimeRecordDao_Impl::runGetAll, continuation);
    }

    @Override
    public kotlinx.coroutines.flow.Flow getAllFlow() {
        // Watching sound_time_record makes the flow re-query after each change to that table. The
        // false runs the query outside a transaction.
        return FlowUtil.createFlow(__db, false, new String[]{"sound_time_record"}, SoundingTimeRecordDao_Impl::runGetAllFlow);
    }

    @Override
    public LiveData<List<SoundingTimeRecord>> getAllLiveData() {
        // The LiveData observes the same table and re-runs the query when it is invalidated while
        // the LiveData is being observed.
        return __db.getInvalidationTracker().createLiveData(new String[]{"sound_time_record"}, false, SoundingTimeRecordDao_Impl::runGetAllLiveData);
    }

    @Override
    public Object getById(final long id, final Continuation continuation) {
        // The lambda captures id so the shared read path receives it when it runs.
        return DBUtil.performSuspending(__db, true, false, (_connection) -> runGetById(id, _connection), continuation);
    }

    @Override
    public Object insertAll(final List objs, final Continuation continuation) {
        // Kind 0 selects insertAll in SoundingTimeRecordListTask.
        return DBUtil.performSuspending(__db, false, true, new SoundingTimeRecordListTask(this, objs, 0), continuation);
    }

    @Override
    public Object updateAll(final List objs, final Continuation continuation) {
        // Kind 2 selects updateAll in SoundingTimeRecordListTask.
        return DBUtil.performSuspending(__db, false, true, new SoundingTimeRecordListTask(this, objs, 2), continuation);
    }

    @Override
    public Object upsertAll(final List objs, final Continuation continuation) {
        // Kind 1 selects upsertAll. The task casts the value it receives to the Continuation that
        // runUpsertAll expects, and the whole batch runs in one transaction.
        return DBUtil.performInTransactionSuspending(__db, new SoundingTimeRecordListTask(this, objs, 1), continuation);
    }

    @Override
    public Object delete(final SoundingTimeRecord obj, final Continuation continuation) {
        // Single-record writes each run in their own transaction. The kind number must stay in
        // step with SoundingTimeRecordAction.
        return DBUtil.performSuspending(__db, false, true, new SoundingTimeRecordAction(this, obj, 3), continuation);
    }

    @Override
    public Object insert(final SoundingTimeRecord obj, final Continuation continuation) {
        // Kind 1 inserts with the replace adapter, so an existing row that conflicts is
        // overwritten.
        return DBUtil.performSuspending(__db, false, true, new SoundingTimeRecordAction(this, obj, 1), continuation);
    }

    @Override
    public Object insertIgnore(final SoundingTimeRecord obj, final Continuation continuation) {
        // Kind 2 goes through the ignore adapter, so a record that conflicts leaves the stored row
        // as it was.
        return DBUtil.performSuspending(__db, false, true, new SoundingTimeRecordAction(this, obj, 2), continuation);
    }

    @Override
    public Object update(final SoundingTimeRecord obj, final Continuation continuation) {
        // Kind 4 runs the update adapter, which changes only the row with the record's id.
        return DBUtil.performSuspending(__db, false, true, new SoundingTimeRecordAction(this, obj, 4), continuation);
    }

    @Override
    public Object upsert(final SoundingTimeRecord obj, final Continuation continuation) {
        // Like upsertAll, this uses performInTransactionSuspending, so the interface's default
        // upsert and every statement it issues share one transaction.
        return DBUtil.performInTransactionSuspending(__db, new SoundingTimeRecordAction(this, obj, 0), continuation);
    }
}
