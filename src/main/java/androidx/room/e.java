/*
 * Single-argument function that passes its argument, together with the database in b, to one of
 * three static RoomDatabase helpers chosen by a. The argument is cast to DatabaseConfiguration
 * when a is 1 and to SupportSQLiteDatabase otherwise. A mismatched argument throws
 * ClassCastException.
 */
package androidx.room;

import functions.BindingInflater;

import androidx.sqlite.db.SupportSQLiteDatabase;

// 数据库实例任务
public final class e implements BindingInflater {
    public final int a;
    public final RoomDatabase b;

    public e(RoomDatabase roomDatabase, int i) {
        this.a = i;
        this.b = roomDatabase;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (a) {
            case 0 -> {
                return RoomDatabase.b(b, (SupportSQLiteDatabase) obj);
            }
            case 1 -> {
                return RoomDatabase.c(b, (DatabaseConfiguration) obj);
            }
            default -> {
                return RoomDatabase.a(b, (SupportSQLiteDatabase) obj);
            }
        }
    }
}
