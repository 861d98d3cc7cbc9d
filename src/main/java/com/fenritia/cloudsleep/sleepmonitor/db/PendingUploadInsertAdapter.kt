/*
 * Writes a PendingUpload as one row of `sleep_remove_operation` through INSERT OR REPLACE with ten
 * placeholders. Writing an entity again with a colliding key replaces the stored row.
 */
package com.fenritia.cloudsleep.sleepmonitor.db

import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class PendingUploadInsertAdapter : androidx.room.EntityInsertAdapter<PendingUpload>() {
  public override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sleep_remove_operation` (`operationId`,`userId`,`targetType`,`targetId`,`reason`,`createdAt`,`lastAttemptAt`,`syncedAt`,`retryCount`,`syncError`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  /**
   * Values are bound in the same order as the column list, starting at index 1.
   */
  public override fun bind(statement: SQLiteStatement, entity: PendingUpload) {
    statement.bindText(1, entity.operationId)
    statement.bindText(2, entity.userId)
    statement.bindText(3, entity.targetType)
    statement.bindText(4, entity.targetId)
    statement.bindText(5, entity.reason)
    statement.bindLong(6, entity.createdAt)
    statement.bindLong(7, entity.lastAttemptAt)
    statement.bindLong(8, entity.syncedAt)
    // retryCount is widened to Long for bindLong.
    statement.bindLong(9, entity.retryCount.toLong())
    statement.bindText(10, entity.syncError)
  }
}
