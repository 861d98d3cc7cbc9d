/*
 * Adapts a BaseDao<T> to BaseRepository<T> and returns write results as Result values, so DAO
 * exceptions come back as failures instead of being thrown. Single and batch inserts, updates and
 * upserts go through DaoOperations, while delete, deleteAll and the predicate helpers catch
 * Exception themselves. Reads pass straight through to the dao, so their errors reach the caller.
 */
package com.tellalor.data.repository

import androidx.lifecycle.LiveData
import com.tellalor.data.dao.BaseDao
import com.tellalor.data.dao.DaoOperations
import kotlinx.coroutines.flow.Flow
import model.BaseEntity

/**
 * 基础仓库实现类
 */
abstract class BaseRepositoryImpl<T : BaseEntity>(
    val dao: BaseDao<T>
) : BaseRepository<T> {

    override suspend fun insert(entity: T): Result<Long> = DaoOperations.safeInsert(dao, entity)

    override suspend fun update(entity: T): Result<Int> = DaoOperations.safeUpdate(dao, entity)

    override suspend fun delete(entity: T): Result<Int> = try {
        Result.success(dao.delete(entity))
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun deleteAll(entities: List<T>): Result<Int> = try {
        Result.success(dao.deleteAll(entities))
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun upsert(entity: T): Result<Long> = DaoOperations.safeUpsert(dao, entity)

    /**
     * insertAll and updateAll are batchInsert and batchUpdate with a fixed chunk size of 100; call
     * the batch methods directly to use another size.
     */
    override suspend fun insertAll(entities: List<T>): Result<List<Long>> = 
        DaoOperations.batchInsert(dao, entities, 100)

    override suspend fun updateAll(entities: List<T>): Result<Int> = 
        DaoOperations.batchUpdate(dao, entities, 100)

    override suspend fun getById(id: Long): T? = dao.getById(id)

    override suspend fun getAll(): List<T> = dao.getAll()

    override fun getAllFlow(): Flow<List<T>> = dao.getAllFlow()

    override fun getAllLiveData(): LiveData<List<T>> = dao.getAllLiveData()

    /**
     * 批量插入
     */
    override suspend fun batchInsert(entities: List<T>, chunkSize: Int): Result<List<Long>> = 
        DaoOperations.batchInsert(dao, entities, chunkSize)

    /**
     * 批量更新
     */
    override suspend fun batchUpdate(entities: List<T>, chunkSize: Int): Result<Int> = 
        DaoOperations.batchUpdate(dao, entities, chunkSize)

    /**
     * 根据条件删除数据
     */
    suspend fun deleteWhere(predicate: (T) -> Boolean): Result<Int> {
        return try {
            // The predicate runs in memory over every row from getAll, and an exception it throws
            // becomes a failure. If no row matches, deleteAll receives an empty list.
            val allEntities = dao.getAll()
            val entitiesToDelete = allEntities.filter(predicate)
            Result.success(dao.deleteAll(entitiesToDelete))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 根据条件更新数据
     */
    suspend fun updateWhere(predicate: (T) -> Boolean, updateAction: (T) -> T): Result<Int> {
        return try {
            val allEntities = dao.getAll()
            // updateAction runs only on matching entities, and the entities it returns go to
            // updateAll in place of the originals.
            val entitiesToUpdate = allEntities.filter(predicate).map(updateAction)
            Result.success(dao.updateAll(entitiesToUpdate))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 根据ID列表获取数据
     */
    suspend fun getByIds(ids: List<Long>): List<T> {
        // Ids with no row are dropped and repeated ids repeat, so the result can differ in length
        // from ids. There is no try here, so DAO errors are thrown.
        return ids.mapNotNull { id -> dao.getById(id) }
    }
}
