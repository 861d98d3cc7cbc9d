/*
 * Reads listening-time records by row id or as the whole table. Whole-table reads come as a
 * one-shot suspend list, a Flow or LiveData, and inserts, updates and deletes come from BaseDao.
 */
package com.fenritia.cloudsleep.database.audio

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.tellalor.data.dao.BaseDao
import kotlinx.coroutines.flow.Flow

/**
 * The listening time (table sound_time_record); SoundingTimeRecordDao_Impl runs it. The writes
 * come from [BaseDao].
 */
@Dao
interface SoundingTimeRecordDao : BaseDao<SoundingTimeRecord> {

    /**
     * Gives null when no record has the id.
     */
    @Query("SELECT * FROM sound_time_record WHERE id = :id")
    override suspend fun getById(id: Long): SoundingTimeRecord?

    @Query("SELECT * FROM sound_time_record")
    override suspend fun getAll(): List<SoundingTimeRecord>

    /**
     * Re-emits every record whenever Room sees sound_time_record change.
     */
    @Query("SELECT * FROM sound_time_record")
    override fun getAllFlow(): Flow<List<SoundingTimeRecord>>

    @Query("SELECT * FROM sound_time_record")
    override fun getAllLiveData(): LiveData<List<SoundingTimeRecord>>
}
