/*
 * Writes one snapshot row: an owner id, a raw JSON string and an update time. With OR REPLACE, a
 * row that clashes on a unique constraint is replaced instead of making the insert fail.
 */
package com.fenritia.cloudsleep.useraudio.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import useraudiostore.UserAudioSnapshotEntity

internal class UserAudioSnapshotInsertAdapter: EntityInsertAdapter<UserAudioSnapshotEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user_audio_snapshot` (`owner_user_id`,`raw_json`,`updated_at`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: UserAudioSnapshotEntity) {
    statement.bindText(1, entity.ownerUserId)
    statement.bindText(2, entity.rawJson)
    statement.bindLong(3, entity.updatedAt)
  }
}
