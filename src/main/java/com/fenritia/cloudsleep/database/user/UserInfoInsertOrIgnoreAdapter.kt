/*
 * Inserts a UserInfoEntity into user_info but skips the row without error when it would break a
 * unique constraint such as user_id. In that case the stored row stays unchanged. The bindings
 * match the replacing insert adapter position for position.
 */
package com.fenritia.cloudsleep.database.user

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

// region Insert or ignore adapter for UserInfoEntity
public class UserInfoInsertOrIgnoreAdapter() : EntityInsertAdapter<UserInfoEntity>() {
    /**
     * nullif turns an id of 0 into NULL before the insert, and any other id is kept.
     */
    public override fun createQuery(): String = "INSERT OR IGNORE INTO `user_info` (`user_id`,`user_name`,`user_phone`,`user_usage_duration`,`user_use_days`,`user_level`,`user_level_name`,`gender`,`birthday`,`region`,`data_synced`,`updated_at`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))"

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
        // dataSynced true binds 1 and false binds 0.
        val _tmp: Int = if (entity.dataSynced) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        statement.bindLong(12, entity.updatedAt)
        // Position 13 feeds nullif, so an id of 0 becomes NULL.
        statement.bindLong(13, entity.id)
    }
}
// endregion
