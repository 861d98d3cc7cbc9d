/*
 * Deletes a user_info row chosen only by its id; all other fields of the entity are ignored.
 */
package com.fenritia.cloudsleep.database.user

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

// region Delete adapter for UserInfoEntity
public class UserInfoDeleteAdapter() : EntityDeleteOrUpdateAdapter<UserInfoEntity>() {
    public override fun createQuery(): String = "DELETE FROM `user_info` WHERE `id` = ?"

    public override fun bind(statement: SQLiteStatement, entity: UserInfoEntity) {
        // The single placeholder takes the id, and an id that matches no row deletes nothing.
        statement.bindLong(1, entity.id)
    }
}
// endregion
