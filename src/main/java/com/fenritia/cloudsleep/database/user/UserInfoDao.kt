package com.fenritia.cloudsleep.database.user

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.tellalor.data.dao.BaseDao
import kotlinx.coroutines.flow.Flow

/**
 * The user profile cache (table user_info, one row per user_id); UserInfoDao_Impl runs it. The
 * writes come from [BaseDao].
 */
@Dao
interface UserInfoDao : BaseDao<UserInfoEntity> {

    @Query("SELECT * FROM user_info WHERE user_id = :userId LIMIT 1")
    suspend fun getByUserId(userId: String): UserInfoEntity?

    /** The most recently written row. */
    @Query("SELECT * FROM user_info ORDER BY updated_at DESC LIMIT 1")
    suspend fun getLatest(): UserInfoEntity?

    /** Returns the number of rows deleted. */
    @Query("DELETE FROM user_info WHERE user_id = :userId")
    suspend fun deleteByUserId(userId: String): Int

    /** Returns the number of rows changed. */
    @Query("UPDATE user_info SET data_synced = :dataSynced, updated_at = :updatedAt WHERE user_id = :userId")
    suspend fun updateDataSynced(userId: String, dataSynced: Boolean, updatedAt: Long): Int

    @Query("SELECT * FROM user_info WHERE id = :id")
    override suspend fun getById(id: Long): UserInfoEntity?

    @Query("SELECT * FROM user_info")
    override suspend fun getAll(): List<UserInfoEntity>

    @Query("SELECT * FROM user_info")
    override fun getAllFlow(): Flow<List<UserInfoEntity>>

    @Query("SELECT * FROM user_info")
    override fun getAllLiveData(): LiveData<List<UserInfoEntity>>
}
