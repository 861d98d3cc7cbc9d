/*
 * Generic data-access contract for entities with a Long id: insert, update and delete work on
 * single items or lists, and reads return one entity, a list, a Flow or LiveData. Upsert is built
 * here from insertIgnore followed by update, so implementations supply only the primitive
 * operations.
 */
package com.tellalor.data.dao

import androidx.lifecycle.LiveData
import kotlinx.coroutines.flow.Flow
import model.BaseEntity

interface BaseDao<T : BaseEntity> {

    suspend fun insert(entity: T): Long

    suspend fun insertAll(entities: List<T>): List<Long>

    suspend fun update(entity: T): Int

    suspend fun updateAll(entities: List<T>): Int

    suspend fun delete(entity: T): Int

    suspend fun deleteAll(entities: List<T>): Int

    suspend fun insertIgnore(entity: T): Long

    // Inserts the entity; if it already exists (-1), updates it and returns its id
    suspend fun upsert(entity: T): Long {
        val result = insertIgnore(entity)
        return if (result == -1L) {
            update(entity)
            // The count from update is discarded; the caller receives the entity's own id, so that
            // id must already identify the stored row.
            entity.id
        } else {
            result
        }
    }

    /**
     * Entities are upserted one by one in list order, so the returned ids line up with the input
     * by index.
     */
    suspend fun upsertAll(entities: List<T>): List<Long> {
        return entities.map { upsert(it) }
    }

    suspend fun getById(id: Long): T?

    suspend fun getAll(): List<@JvmSuppressWildcards T>

    fun getAllFlow(): Flow<List<T>>

    fun getAllLiveData(): LiveData<List<T>>

}
