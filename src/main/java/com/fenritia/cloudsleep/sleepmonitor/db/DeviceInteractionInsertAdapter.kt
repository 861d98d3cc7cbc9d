/*
 * Writes a DeviceInteractionEntity as one row of `sleep_device_interaction` through an INSERT OR
 * REPLACE statement with eight placeholders. Re-inserting the same key replaces the earlier row.
 */
package com.fenritia.cloudsleep.sleepmonitor.db

import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class DeviceInteractionInsertAdapter : androidx.room.EntityInsertAdapter<DeviceInteractionEntity>() {
  public override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sleep_device_interaction` (`eventId`,`sessionId`,`userId`,`eventType`,`timestamp`,`confidence`,`source`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)"

  /**
   * Each index matches the column at that position in createQuery, counting from 1.
   */
  public override fun bind(statement: SQLiteStatement, entity: DeviceInteractionEntity) {
    statement.bindText(1, entity.eventId)
    statement.bindText(2, entity.sessionId)
    statement.bindText(3, entity.userId)
    statement.bindText(4, entity.eventType)
    statement.bindLong(5, entity.timestamp)
    statement.bindDouble(6, entity.confidence)
    statement.bindText(7, entity.source)
    statement.bindLong(8, entity.createdAt)
  }
}
