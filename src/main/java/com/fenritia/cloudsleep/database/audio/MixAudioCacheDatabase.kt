package com.fenritia.cloudsleep.database.audio

import androidx.lifecycle.LiveData
import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Query
import com.tellalor.data.dao.BaseDao
import kotlinx.coroutines.flow.Flow
import model.BaseEntity

/**
 * The mix-list page cache (table mix_audio_cache of CloudSleepDatabase): one owner's raw page JSON
 * with its paging state. Owners are user ids, [MixAudioDatabaseKt.OFFICIAL_OWNER_USER_ID] or
 * [MixAudioDatabaseKt.GUEST_OWNER_USER_ID].
 */
object MixAudioCacheDatabase {

    @Entity(tableName = "mix_audio_cache")
    data class MixAudioCache(
        @ColumnInfo(name = "owner_user_id") val ownerUserId: String,
        @ColumnInfo(name = "raw_json") val rawJson: String,
        @ColumnInfo(name = "updated_at") val updatedAt: Long,
        @ColumnInfo(name = "next_cursor") val nextCursor: String?,
        @ColumnInfo(name = "has_more") val hasMore: Boolean,
        @ColumnInfo(name = "page_size") val pageSize: Int,
    ) : BaseEntity()

    /** MixAudioCacheDatabase_MixAudioCacheDao_Impl runs it; the writes come from [BaseDao]. */
    @Dao
    interface MixAudioCacheDao : BaseDao<MixAudioCache> {

        @Query("SELECT * FROM mix_audio_cache WHERE owner_user_id = :ownerUserId LIMIT 1")
        suspend fun getByOwnerUserId(ownerUserId: String): MixAudioCache?

        @Query("SELECT * FROM mix_audio_cache WHERE id = :id")
        override suspend fun getById(id: Long): MixAudioCache?

        @Query("SELECT * FROM mix_audio_cache")
        override suspend fun getAll(): List<MixAudioCache>

        @Query("SELECT * FROM mix_audio_cache")
        override fun getAllLiveData(): LiveData<List<MixAudioCache>>

        @Query("SELECT * FROM mix_audio_cache")
        override fun getAllFlow(): Flow<List<MixAudioCache>>

        /** Returns the number of rows deleted. */
        @Query("DELETE FROM mix_audio_cache WHERE owner_user_id = :ownerUserId")
        suspend fun deleteByOwnerUserId(ownerUserId: String): Int
    }
}
