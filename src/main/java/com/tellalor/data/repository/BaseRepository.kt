package com.tellalor.data.repository

import androidx.lifecycle.LiveData
import kotlinx.coroutines.flow.Flow

/**
 * A table's data for the app's models: writes come back as [Result] (a DAO failure is a
 * Result.failure), reads as values, Flows or LiveData. BaseRepositoryImpl implements it over a BaseDao.
 */
interface BaseRepository<T> {

    suspend fun insert(entity: T): Result<Long>

    suspend fun update(entity: T): Result<Int>

    suspend fun delete(entity: T): Result<Int>

    suspend fun deleteAll(entities: List<T>): Result<Int>

    suspend fun upsert(entity: T): Result<Long>

    suspend fun insertAll(entities: List<T>): Result<List<Long>>

    suspend fun updateAll(entities: List<T>): Result<Int>

    suspend fun getById(id: Long): T?

    suspend fun getAll(): List<T>

    fun getAllFlow(): Flow<List<T>>

    fun getAllLiveData(): LiveData<List<T>>

    suspend fun batchInsert(entities: List<T>, chunkSize: Int): Result<List<Long>>

    suspend fun batchUpdate(entities: List<T>, chunkSize: Int): Result<Int>
}
