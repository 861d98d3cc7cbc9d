/*
 * Maps an AudioClip onto one row of `sleep_audio_event` for Room. createQuery supplies an INSERT
 * OR REPLACE statement with 23 placeholders, and bind fills them from a single entity. Under
 * SQLite's OR REPLACE, a row that collides on a primary or unique key replaces the stored row
 * instead of failing the insert.
 */
package com.fenritia.cloudsleep.sleepmonitor.db

import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class AudioClipInsertAdapter : androidx.room.EntityInsertAdapter<AudioClip>() {
  public override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sleep_audio_event` (`eventId`,`sessionId`,`eventType`,`startTime`,`endTime`,`confidence`,`peakDb`,`clipPath`,`clipStartTime`,`clipEndTime`,`clipDurationMs`,`clipFileSizeBytes`,`clipPeakDb`,`uploadStatus`,`uploadError`,`removedAt`,`retryCount`,`nextRetryAt`,`uploadedAt`,`fileSha256`,`objectKey`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Indexes are 1-based and follow the column list in createQuery exactly. Adding a column needs a
   * name, a placeholder and a bind at the matching index, or later values shift into the wrong
   * columns.
   */
  public override fun bind(statement: SQLiteStatement, entity: AudioClip) {
    statement.bindText(1, entity.eventId)
    statement.bindText(2, entity.sessionId)
    statement.bindText(3, entity.eventType)
    statement.bindLong(4, entity.startTime)
    statement.bindLong(5, entity.endTime)
    statement.bindDouble(6, entity.confidence)
    statement.bindDouble(7, entity.peakDb)
    statement.bindText(8, entity.clipPath)
    statement.bindLong(9, entity.clipStartTime)
    statement.bindLong(10, entity.clipEndTime)
    statement.bindLong(11, entity.clipDurationMs)
    statement.bindLong(12, entity.clipFileSizeBytes)
    statement.bindDouble(13, entity.clipPeakDb)
    statement.bindText(14, entity.uploadStatus)
    statement.bindText(15, entity.uploadError)
    statement.bindLong(16, entity.removedAt)
    // retryCount is widened to Long because bindLong takes only a Long.
    statement.bindLong(17, entity.retryCount.toLong())
    statement.bindLong(18, entity.nextRetryAt)
    statement.bindLong(19, entity.uploadedAt)
    statement.bindText(20, entity.fileSha256)
    statement.bindText(21, entity.objectKey)
    statement.bindLong(22, entity.createdAt)
    statement.bindLong(23, entity.updatedAt)
  }
}
