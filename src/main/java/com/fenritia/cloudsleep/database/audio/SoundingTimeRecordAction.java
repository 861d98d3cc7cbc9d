/*
 * Wraps one SoundingTimeRecord and its DAO as a Function1 whose invoke runs a single DAO
 * operation, chosen by the kind fixed at construction. Kind 0 treats the argument as a
 * Continuation, while every other kind treats it as a SQLiteConnection, so the caller must pass
 * the type that matches the kind.
 */
package com.fenritia.cloudsleep.database.audio;

import androidx.sqlite.SQLiteConnection;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class SoundingTimeRecordAction implements Function1 {
    public final int kind;

    public final SoundingTimeRecordDao_Impl dao;

    public final SoundingTimeRecord record;

    public SoundingTimeRecordAction(final SoundingTimeRecordDao_Impl dao, final SoundingTimeRecord record, final int kind) {
        this.kind = kind;
        this.dao = dao;
        this.record = record;
    }

    @Override
    public final Object invoke(final Object o) {
        int kind = this.kind;
        final SoundingTimeRecord record = this.record;
        final SoundingTimeRecordDao_Impl dao = this.dao;
        // Kind 0 runs runUpsert, 1 runInsert, 2 runInsertIgnore and 3 runDelete; any other value,
        // such as 4 or -1, falls through to runUpdate.
        switch (kind) {
            default: {
                return SoundingTimeRecordDao_Impl.runUpdate(dao, record, (SQLiteConnection) o);
            }
            case 3: {
                return SoundingTimeRecordDao_Impl.runDelete(dao, record, (SQLiteConnection) o);
            }
            case 2: {
                return SoundingTimeRecordDao_Impl.runInsertIgnore(dao, record, (SQLiteConnection) o);
            }
            case 1: {
                return SoundingTimeRecordDao_Impl.runInsert(dao, record, (SQLiteConnection) o);
            }
            case 0: {
                return SoundingTimeRecordDao_Impl.runUpsert(dao, record, (Continuation) o);
            }
        }
    }
}
