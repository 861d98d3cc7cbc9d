/*
 * Wraps BaseDao calls so that any Exception is returned as Result.failure instead of being thrown.
 * The insert paths reset each entity's id to 0 first, and the batch variants split lists with
 * chunked and combine the DAO results.
 */
package com.tellalor.data.dao

import model.BaseEntity
import java.util.Date

object DaoOperations {

    // 安全插入
    suspend fun <T : BaseEntity> safeInsert(dao: BaseDao<T>, entity: T): Result<Long> {
        return try {
            Date()
            // Any id the caller set is overwritten here, so the returned value is the id reported
            // by dao.insert, not the one passed in.
            entity.id = 0L
            val id = dao.insert(entity)
            Result.success(id)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 安全更新
    suspend fun <T : BaseEntity> safeUpdate(dao: BaseDao<T>, entity: T): Result<Int> {
        return try {
            val count = dao.update(entity)
            Result.success(count)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Upsert: new entities (id 0) are inserted, others upserted
    suspend fun <T : BaseEntity> safeUpsert(dao: BaseDao<T>, entity: T): Result<Long> {
        return try {
            // An id of 0 is taken to mean a new entity and is inserted directly; any other id goes
            // through upsert.
            val id = if (entity.id == 0L) {
                Date()
                entity.id=0L
                dao.insert(entity)
            } else {
                dao.upsert(entity)
            }
            Result.success(id)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 批量插入,不更新时间戳
    suspend fun <T : BaseEntity> batchInsert(
        dao: BaseDao<T>,
        entities: List<T>,
        batchSize: Int
    ): Result<List<Long>> {
        return try {
            val ids = mutableListOf<Long>()
            // The map mutates and returns the same objects, so callers' entities end up with id 0.
            // For example, 5 entities with batchSize 2 give chunks of 2, 2 and 1, which means
            // three insertAll calls whose ids are concatenated in input order.
            entities.map {
                Date()
                it.id=0L
                it
            }.chunked(batchSize).forEach { batch ->
                ids.addAll(dao.insertAll(batch))
            }
            // If a later chunk throws, the rows from earlier chunks stay inserted but only the
            // failure is returned; a batchSize of 0 or less makes chunked throw, which also ends
            // up as a failure.
            Result.success(ids)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 批量更新
    suspend fun <T : BaseEntity> batchUpdate(
        dao: BaseDao<T>,
        entities: List<T>,
        batchSize: Int
    ): Result<Int> {
        return try {
            var totalUpdated = 0
            // Each updateAll count is added to the total, so the result is the number of rows
            // updated across all chunks.
            entities.map { it }.chunked(batchSize).forEach { batch ->
                totalUpdated += dao.updateAll(batch)
            }
            Result.success(totalUpdated)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
