/*
 * SimpleMixAudioInfoModel is the entry point. On first use it opens CloudSleepDatabase through
 * DatabaseManager, wraps its mixtureAudioInfoDao in MixAudioInfoRepository, and forwards each read
 * and write to it. The repository adds the unique_mix_id lookup to the generic repository
 * operations.
 */
package com.fenritia.cloudsleep.database.audio

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import app.database.DatabaseManager
import com.fenritia.cloudsleep.database.CloudSleepDatabase
import com.fenritia.cloudsleep.models.MixtureAudioInfo
import com.tellalor.data.dao.BaseDao
import com.tellalor.data.repository.BaseRepositoryImpl
import kotlinx.coroutines.flow.Flow

/**
 * The scene mixes (table mix_audio_info of [CloudSleepDatabase]): their DAO, repository and the
 * model that the scene screen uses.
 */
object MixAudioInfoDatabase {

    /** MixAudioInfoDatabase_MixAudioInfoDao_Impl runs it; the writes come from [BaseDao]. */
    @Dao
    interface MixAudioInfoDao : BaseDao<MixtureAudioInfo> {

        /**
         * Gives null when no row has the id.
         */
        @Query("SELECT * FROM mix_audio_info WHERE id = :id")
        override suspend fun getById(id: Long): MixtureAudioInfo?

        @Query("SELECT * FROM mix_audio_info WHERE unique_mix_id = :uniqueMixId")
        suspend fun getByUniqueMixId(uniqueMixId: String): MixtureAudioInfo?

        @Query("SELECT * FROM mix_audio_info")
        override suspend fun getAll(): List<MixtureAudioInfo>

        /**
         * Re-emits the whole table whenever Room sees mix_audio_info change.
         */
        @Query("SELECT * FROM mix_audio_info")
        override fun getAllFlow(): Flow<List<MixtureAudioInfo>>

        @Query("SELECT * FROM mix_audio_info")
        override fun getAllLiveData(): LiveData<List<MixtureAudioInfo>>
    }

    /**
     * Keeps the DAO under its own type so that getByUniqueMixId, which is declared here and not in
     * BaseDao, can be reached.
     */
    class MixAudioInfoRepository(dao: MixAudioInfoDao) : BaseRepositoryImpl<MixtureAudioInfo>(dao) {
        private val mixAudioInfoDao: MixAudioInfoDao = dao

        /**
         * Gives null when no scene mix has that unique id.
         */
        suspend fun getByUniqueMixId(uniqueMixId: String) = mixAudioInfoDao.getByUniqueMixId(uniqueMixId)
    }

    class SimpleMixAudioInfoModel {
        /** Built on first use, so the database is opened only when a method first runs. */
        private val repository by lazy { provideRepository() }

        suspend fun getAllMixtureAudioInfos(): List<MixtureAudioInfo> = repository.getAll()

        suspend fun getByUniqueMixId(uniqueMixId: String): MixtureAudioInfo? =
            repository.getByUniqueMixId(uniqueMixId)

        /**
         * Returns the repository's Result without unwrapping it.
         */
        suspend fun createAllMixtureAudios(list: List<MixtureAudioInfo>): Result<List<Long>> =
            repository.insertAll(list)

        suspend fun updateMixtureAudio(info: MixtureAudioInfo): Result<Int> = repository.update(info)

        companion object {
            @JvmStatic
            fun provideRepository(): MixAudioInfoRepository {
                // Each call asks DatabaseManager for the database again, but a model calls this
                // only once because its repository is lazy.
                val database = DatabaseManager.getDatabase(CloudSleepDatabase::class, CloudSleepDatabase.ALL_MIGRATIONS)
                return MixAudioInfoRepository(database.mixtureAudioInfoDao())
            }
        }
    }
}
