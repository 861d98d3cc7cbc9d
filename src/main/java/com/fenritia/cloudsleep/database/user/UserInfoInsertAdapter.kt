/*
 * Writes a UserInfoEntity into user_info and replaces any existing row that clashes on a unique
 * constraint such as user_id. createQuery supplies the SQL, and bind fills its 13 placeholders in
 * the same column order.
 */
package com.fenritia.cloudsleep.database.user

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

// region Insert adapter for UserInfoEntity
public class UserInfoInsertAdapter() : EntityInsertAdapter<UserInfoEntity>() {
    /**
     * nullif turns a bound id of 0 into NULL, so an id of 0 is never written literally; any other
     * id is inserted as given.
     */
    public override fun createQuery(): String = "INSERT OR REPLACE INTO `user_info` (`user_id`,`user_name`,`user_phone`,`user_usage_duration`,`user_use_days`,`user_level`,`user_level_name`,`gender`,`birthday`,`region`,`data_synced`,`updated_at`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))"

    public override fun bind(statement: SQLiteStatement, entity: UserInfoEntity) {
        statement.bindText(1, entity.userId)
        statement.bindText(2, entity.userName)
        statement.bindText(3, entity.userPhone)
        statement.bindLong(4, entity.userUsageDuration.toLong())
        statement.bindLong(5, entity.userUseDays.toLong())
        statement.bindLong(6, entity.userLevel.toLong())
        statement.bindText(7, entity.userLevelName)
        statement.bindLong(8, entity.gender.toLong())
        statement.bindText(9, entity.birthday)
        statement.bindText(10, entity.region)
        // Booleans are stored as integers: true binds 1 and false binds 0.
        val _tmp: Int = if (entity.dataSynced) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        statement.bindLong(12, entity.updatedAt)
        // The id goes last to feed the final nullif placeholder.
        statement.bindLong(13, entity.id)
    }
}
// endregion
