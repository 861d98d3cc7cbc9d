/*
 * Writes a MotionEpochEntity into `sleep_motion_epoch` as one INSERT OR REPLACE row with nine
 * placeholders. Inserting an epoch again under an existing key overwrites the stored values.
 */
package com.fenritia.cloudsleep.sleepmonitor.db

import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class MotionEpochInsertAdapter : androidx.room.EntityInsertAdapter<MotionEpochEntity>() {
  public override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sleep_motion_epoch` (`epochId`,`sessionId`,`startTime`,`endTime`,`activityCount`,`meanMagnitudeChange`,`peakMagnitudeChange`,`gyroActivityScore`,`isSignificantMotion`) VALUES (?,?,?,?,?,?,?,?,?)"

  public override fun bind(statement: SQLiteStatement, entity: MotionEpochEntity) {
    statement.bindText(1, entity.epochId)
    statement.bindText(2, entity.sessionId)
    statement.bindLong(3, entity.startTime)
    statement.bindLong(4, entity.endTime)
    // activityCount is widened to Long for bindLong.
    statement.bindLong(5, entity.activityCount.toLong())
    statement.bindDouble(6, entity.meanMagnitudeChange)
    statement.bindDouble(7, entity.peakMagnitudeChange)
    statement.bindDouble(8, entity.gyroActivityScore)
    // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false. Any query
    // filtering on this column must compare against those integers.
    val _tmp: Int = if (entity.isSignificantMotion) 1 else 0
    statement.bindLong(9, _tmp.toLong())
  }
}
