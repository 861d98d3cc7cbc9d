/*
 * Turns an AudioClipSkipEntity into one INSERT OR REPLACE row of `sleep_audio_clip_skip` with
 * twelve placeholders. A row that clashes with an existing key overwrites it instead of raising a
 * constraint error.
 */
package com.fenritia.cloudsleep.sleepmonitor.db

import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class AudioClipSkipInsertAdapter : androidx.room.EntityInsertAdapter<AudioClipSkipEntity>() {
  public override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sleep_audio_clip_skip` (`skipId`,`eventId`,`sessionId`,`userId`,`eventType`,`eventStartTime`,`eventDurationMs`,`reasonCode`,`reasonText`,`confidence`,`peakDb`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Binding follows the SQL's column order one-to-one, starting at index 1, so keep both lists
   * aligned when editing.
   */
  public override fun bind(statement: SQLiteStatement, entity: AudioClipSkipEntity) {
    statement.bindText(1, entity.skipId)
    statement.bindText(2, entity.eventId)
    statement.bindText(3, entity.sessionId)
    statement.bindText(4, entity.userId)
    statement.bindText(5, entity.eventType)
    statement.bindLong(6, entity.eventStartTime)
    statement.bindLong(7, entity.eventDurationMs)
    statement.bindText(8, entity.reasonCode)
    statement.bindText(9, entity.reasonText)
    statement.bindDouble(10, entity.confidence)
    statement.bindDouble(11, entity.peakDb)
    statement.bindLong(12, entity.createdAt)
  }
}
