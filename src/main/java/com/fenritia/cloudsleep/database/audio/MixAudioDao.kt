/*
 * Reads favourite mixes by row id or by unique_mix_id, and deletes them by unique_mix_id.
 * Whole-table reads come as a one-shot suspend list, a Flow or LiveData.
 */
package com.fenritia.cloudsleep.database.audio

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.tellalor.data.dao.BaseDao
import kotlinx.coroutines.flow.Flow

/**
 * The favourite mixes (table mix_audio); MixAudioDao_Impl runs it. The writes come from [BaseDao].
 */
@Dao
interface MixAudioDao : BaseDao<MixAudio> {

    /**
     * Gives null when no row has the id.
     */
    @Query("SELECT * FROM mix_audio WHERE id = :id")
    override suspend fun getById(id: Long): MixAudio?

    @Query("SELECT * FROM mix_audio WHERE unique_mix_id = :uniqueMixId")
    suspend fun getByUniqueMixId(uniqueMixId: String): MixAudio?

    @Query("SELECT * FROM mix_audio")
    override suspend fun getAll(): List<MixAudio>

    /**
     * Re-emits the whole table each time Room sees mix_audio change.
     */
    @Query("SELECT * FROM mix_audio")
    override fun getAllFlow(): Flow<List<MixAudio>>

    @Query("SELECT * FROM mix_audio")
    override fun getAllLiveData(): LiveData<List<MixAudio>>

    /** Returns the number of rows deleted. */
    @Query("DELETE FROM mix_audio WHERE unique_mix_id = :uniqueMixId")
    suspend fun deleteByUniqueMixId(uniqueMixId: String): Int
}
