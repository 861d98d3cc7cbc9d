/*
 * Rewrites every column of the user_info row whose id equals the entity's id. bind fills 14
 * placeholders: the first 13 are the SET values in column order, and the 14th is the WHERE key.
 */
package com.fenritia.cloudsleep.database.user

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

// region Update adapter for UserInfoEntity
public class UserInfoUpdateAdapter() : EntityDeleteOrUpdateAdapter<UserInfoEntity>() {
    /**
     * OR ABORT makes a clash with another row's unique user_id fail the statement instead of
     * overwriting that row. An id that matches no row updates nothing.
     */
    public override fun createQuery(): String = "UPDATE OR ABORT `user_info` SET `user_id` = ?,`user_name` = ?,`user_phone` = ?,`user_usage_duration` = ?,`user_use_days` = ?,`user_level` = ?,`user_level_name` = ?,`gender` = ?,`birthday` = ?,`region` = ?,`data_synced` = ?,`updated_at` = ?,`id` = ? WHERE `id` = ?"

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
        // Booleans go in as 1 for true and 0 for false.
        val _tmp: Int = if (entity.dataSynced) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        statement.bindLong(12, entity.updatedAt)
        statement.bindLong(13, entity.id)
        // The id is bound twice with the same value, once in SET and once in WHERE, so the row
        // keeps its id. There is no nullif here, so an id of 0 is matched literally.
        statement.bindLong(14, entity.id)
    }
}
// endregion
