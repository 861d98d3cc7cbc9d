/*
 * Writes a SleepSession as one row of `sleep_monitor_session` with 22 placeholders. Because the
 * statement is INSERT OR REPLACE, inserting a session whose key already exists overwrites the
 * stored row. Repeated saves of one session therefore act as updates of every column.
 */
package com.fenritia.cloudsleep.sleepmonitor.db

import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class SleepSessionInsertAdapter : androidx.room.EntityInsertAdapter<com.fenritia.cloudsleep.sleepmonitor.db.SleepSession>() {
  public override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sleep_monitor_session` (`sessionId`,`userId`,`sessionType`,`status`,`startTime`,`endTime`,`estimatedSleepOnsetTime`,`estimatedWakeTime`,`deepSleepSec`,`coreSleepSec`,`remSleepSec`,`awakeSec`,`sleepScore`,`sleepEfficiency`,`audioQualityScore`,`stopReason`,`featureJson`,`stageEpochJson`,`stageAlgorithmVersion`,`audioClassifierVersion`,`syncState`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Each bind index equals the position of its column in createQuery, counting from 1. Inserting
   * or removing a column means renumbering every later bind.
   */
  public override fun bind(statement: SQLiteStatement, entity:
      com.fenritia.cloudsleep.sleepmonitor.db.SleepSession) {
    statement.bindText(1, entity.sessionId)
    statement.bindText(2, entity.userId)
    statement.bindText(3, entity.sessionType)
    statement.bindText(4, entity.status)
    statement.bindLong(5, entity.startTime)
    statement.bindLong(6, entity.endTime)
    statement.bindLong(7, entity.estimatedSleepOnsetTime)
    statement.bindLong(8, entity.estimatedWakeTime)
    // The sleep durations, score, versions and audio quality score are widened to Long, since
    // bindLong takes only a Long.
    statement.bindLong(9, entity.deepSleepSec.toLong())
    statement.bindLong(10, entity.coreSleepSec.toLong())
    statement.bindLong(11, entity.remSleepSec.toLong())
    statement.bindLong(12, entity.awakeSec.toLong())
    statement.bindLong(13, entity.sleepScore.toLong())
    // sleepEfficiency is bound as a double, so SQLite stores it as a floating-point value.
    statement.bindDouble(14, entity.sleepEfficiency)
    statement.bindLong(15, entity.audioQualityScore.toLong())
    statement.bindText(16, entity.stopReason)
    statement.bindText(17, entity.featureJson)
    statement.bindText(18, entity.stageEpochJson)
    statement.bindLong(19, entity.stageAlgorithmVersion.toLong())
    statement.bindLong(20, entity.audioClassifierVersion.toLong())
    statement.bindText(21, entity.syncState)
    statement.bindLong(22, entity.updatedAt)
  }
}
