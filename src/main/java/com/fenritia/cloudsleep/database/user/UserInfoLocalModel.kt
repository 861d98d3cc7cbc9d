/*
 * Stores and reads one user's info in the app's local database, keyed by userId, through a
 * UserInfoRepository that is built lazily. Every method suspends. A blank userId makes save,
 * delete and sync-flag updates return a failed Result without touching the database. A blank
 * userId makes reads return the latest record instead. Saving first looks up any stored row for
 * the same userId, so the upsert keeps that row's id.
 */
package com.fenritia.cloudsleep.database.user

import com.fenritia.cloudsleep.database.CloudSleepDatabase
import com.fenritia.cloudsleep.profile.UserInfo
import app.database.DatabaseManager as DatabaseProvider

/**
 * 用户信息本地数据模型
 *
 * - 通过 [UserInfoRepository] 访问数据库
 */
class UserInfoLocalModel {

    /**
     * Built on first use, so the database is opened with ALL_MIGRATIONS only when an operation
     * first runs, not when the model is created.
     */
    private val repository: UserInfoRepository by lazy {
        val database = DatabaseProvider.getDatabase<CloudSleepDatabase>(
            CloudSleepDatabase::class,CloudSleepDatabase.ALL_MIGRATIONS
        )
        UserInfoRepository(database.userInfoDao())
    }

    /**
     * 插入或更新用户信息（按 userId 唯一）
     */
    suspend fun saveOrUpdate(userInfoData: UserInfo): Result<Long> {
        if (userInfoData.userId.isBlank()) {
            return Result.failure(IllegalArgumentException("userId is blank"))
        }
        // This lookup must run before the upsert, because the stored row's id is copied onto the
        // new entity below.
        val existing = repository.getByUserId(userInfoData.userId)
        val entity = UserInfoEntity.fromUserInfoData(userInfoData).apply {
            // 保持主键稳定：沿用已有记录的 id
            if (existing != null) {
                id = existing.id
            }
        }
        return repository.upsert(entity)
    }

    /**
     * 根据用户ID获取用户信息（userId 为空时，返回最新一条）
     */
    suspend fun getByUserId(userId: String): UserInfo? {
        // With a blank userId, such as "" or "  ", this returns the most recent record, or null
        // when the table is empty.
        return if (userId.isBlank()) {
            repository.getLatest()?.toUserInfoData()
        } else {
            repository.getByUserId(userId)?.toUserInfoData()
        }
    }

    /**
     * 删除某个用户的信息
     */
    suspend fun deleteByUserId(userId: String): Result<Int> {
        if (userId.isBlank()) {
            return Result.failure(IllegalArgumentException("userId is blank"))
        }
        return repository.deleteByUserId(userId)
    }

    /**
     * 更新某用户的同步标记
     */
    suspend fun updateDataSynced(userId: String, isDataSynced: Boolean): Result<Int> {
        if (userId.isBlank()) {
            return Result.failure(IllegalArgumentException("userId is blank"))
        }
        return repository.updateDataSynced(userId, isDataSynced)
    }
}
