/*
 * Stores a RuntimeCheckpointEntity as one INSERT OR REPLACE row of `sleep_runtime_checkpoint` with
 * four placeholders. Saving again under an existing key overwrites the previous row.
 */
package com.fenritia.cloudsleep.sleepmonitor.db

import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class RuntimeCheckpointInsertAdapter : androidx.room.EntityInsertAdapter<RuntimeCheckpointEntity>() {
  public override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sleep_runtime_checkpoint` (`sessionId`,`userId`,`payloadJson`,`updatedAt`) VALUES (?,?,?,?)"

  /**
   * Indexes 1 to 4 follow the column order in createQuery.
   */
  public override fun bind(statement: SQLiteStatement, entity: RuntimeCheckpointEntity) {
    statement.bindText(1, entity.sessionId)
    statement.bindText(2, entity.userId)
    statement.bindText(3, entity.payloadJson)
    statement.bindLong(4, entity.updatedAt)
  }
}
