/*
 * Adds userId-based queries to BaseRepositoryImpl through its own typed reference to UserInfoDao.
 * The delete and sync-flag writes catch exceptions and return them as a failed Result. The reads
 * pass DAO results, and any exception, straight to the caller.
 */
package com.fenritia.cloudsleep.database.user

import com.tellalor.data.repository.BaseRepositoryImpl

/**
 * 用户信息仓库
 *
 * - 提供按 userId / 最新 / 同步标记等查询，以及删除某用户的能力
 */
class UserInfoRepository(
    dao: UserInfoDao
) : BaseRepositoryImpl<UserInfoEntity>(dao) {

    private val userInfoDao: UserInfoDao = dao

    /**
     * 根据用户ID删除用户信息
     */
    suspend fun deleteByUserId(userId: String): Result<Int> {
        return try {
            val result = userInfoDao.deleteByUserId(userId)
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 根据用户ID获取用户信息
     */
    suspend fun getByUserId(userId: String): UserInfoEntity? {
        return userInfoDao.getByUserId(userId)
    }

    /**
     * 获取最新的用户信息
     */
    suspend fun getLatest(): UserInfoEntity? {
        return userInfoDao.getLatest()
    }

    /**
     * 更新数据同步状态
     */
    suspend fun updateDataSynced(userId: String, isDataSynced: Boolean): Result<Int> {
        return try {
            // The current epoch milliseconds go to the DAO as a third argument along with the
            // flag, taken at the moment of the call.
            val currentTime = System.currentTimeMillis()
            val result = userInfoDao.updateDataSynced(userId, isDataSynced, currentTime)
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
