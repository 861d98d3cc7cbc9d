/*
 * Wraps the sounding-time DAO in the shared base repository: reads go straight to the DAO's
 * getAll, while insert and update use the inherited base methods.
 */
package com.fenritia.cloudsleep.database.audio

import com.tellalor.data.repository.BaseRepositoryImpl

class SoundingTimeRecordRepository(dao: SoundingTimeRecordDao) :
    BaseRepositoryImpl<SoundingTimeRecord>(dao) {
    private val soundingTimeRecordDao: SoundingTimeRecordDao = dao

    suspend fun getTotalSoundingTime() = soundingTimeRecordDao.getAll()

    suspend fun insertSoundingTimeRecord(record: SoundingTimeRecord) = insert(record)

    suspend fun updateSoundingTimeRecord(record: SoundingTimeRecord) = update(record)

}
