/*
 * Keeps a running total of listening time in the first row the repository returns, and creates
 * that row on the first save. Reads and writes both go through a lazily built repository, and each
 * save adds to the stored total rather than replacing it.
 */
package com.fenritia.cloudsleep.database.audio

import app.database.DatabaseManager
import com.fenritia.cloudsleep.database.CloudSleepDatabase

class SoundingTimeRecordModel {
    val repository by lazy { provideRepository() }

    /**
     * Builds the repository, and with it the database, ahead of the first read or write.
     */
    fun initDatabase() {
        repository
    }

    suspend fun getTotalSoundingTime(): Long {
        val result = repository.getTotalSoundingTime()
        // A null or empty result reads as zero listening time.
        return if (result.isNullOrEmpty()) {
            0
        } else {
            result[0].totalDuration
        }
    }

    suspend fun saveOrUpdateTotalSoundingTime(duration:Long): Result<Any?> {
        val result = repository.getTotalSoundingTime()
        // Example: with no row, saving 300 stores 300; a later save of 200 makes the first row
        // 500.
        return if (result.isNullOrEmpty()) {
            val timeRecord = SoundingTimeRecord(
                totalDuration = duration,
                lastListenTime = System.currentTimeMillis(),
                createTime = System.currentTimeMillis(),
                updateTime = System.currentTimeMillis()
            )
            repository.insertSoundingTimeRecord(timeRecord)
        } else {
            // Only the first row is changed; any further rows are left as they are.
            result[0].totalDuration += duration
            result[0].updateTime = System.currentTimeMillis()
            result[0].lastListenTime = System.currentTimeMillis()
            repository.updateSoundingTimeRecord(result[0])
        }
    }

    companion object {
        @JvmStatic
        fun provideRepository(): SoundingTimeRecordRepository {
            val database = DatabaseManager.getDatabase(CloudSleepDatabase::class, CloudSleepDatabase.ALL_MIGRATIONS) as CloudSleepDatabase
            return SoundingTimeRecordRepository(database.soundingTimeRecordDao())
        }
    }
}
