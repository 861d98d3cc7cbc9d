package com.tellalor.data.dao

import entity.Entity2

interface BaseDao {

    suspend fun insert(entity: Entity2): Long

    suspend fun insertAll(entities: List<Entity2>): List<Long>

    suspend fun update(entity: Entity2): Int

    suspend fun updateAll(entities: List<Entity2>): Int

    suspend fun delete(entity: Entity2): Int

    suspend fun deleteAll(entities: List<Entity2>): Int

    suspend fun insertIgnore(entity: Entity2): Long

    // Inserts the entity; if it already exists (-1), updates it and returns its id
    suspend fun upsert(entity: Entity2): Long {
        val result = insertIgnore(entity)
        // -1 is the insertIgnore conflict result; the update count is dropped and the caller's id
        // is returned instead.
        return if (result == -1L) {
            update(entity)
            entity.id
        } else {
            result
        }
    }

    /**
     * One upsert per entity, so the returned ids keep the input order.
     */
    suspend fun upsertAll(entities: List<Entity2>): List<Long> {
        return entities.map { upsert(it) }
    }

}
