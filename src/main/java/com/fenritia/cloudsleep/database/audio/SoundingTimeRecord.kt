/*
 * Describes one row of the sound_time_record Room table: an accumulated listening duration with
 * its last-listen, creation and update timestamps, on top of BaseAudio.
 */
package com.fenritia.cloudsleep.database.audio

import androidx.room.ColumnInfo
import androidx.room.Entity
import model.BaseAudio

@Entity(tableName = "sound_time_record")
data class SoundingTimeRecord(
    @ColumnInfo(name = "total_duration")
    var totalDuration: Long,
    @ColumnInfo(name = "last_listen_time")
    var lastListenTime: Long,
    @ColumnInfo(name = "create_time")
    val createTime: Long,
    @ColumnInfo(name = "update_time")
    var updateTime: Long
) : BaseAudio()
