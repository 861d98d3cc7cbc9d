/*
 * Repository for saved mixes built on BaseRepositoryImpl. Create calls go through the inherited
 * insert methods, while lookup and delete call MixAudioDao directly by uniqueMixId.
 */
package com.fenritia.cloudsleep.database.audio

import com.tellalor.data.repository.BaseRepositoryImpl

class MixtureAudioRepository(
    dao: MixAudioDao
) : BaseRepositoryImpl<MixAudio>(dao) {
    /**
     * Typed reference kept for the DAO's own queries.
     */
    private val mixtureAudioDao: MixAudioDao = dao

    suspend fun createAllMixtureAudios(mixtureAudioList: List<MixAudio>) =
        insertAll(mixtureAudioList)

    suspend fun createMixtureAudio(mixtureAudio: MixAudio) = insert(mixtureAudio)

    suspend fun getByUniqueMixId(uniqueMixId: String) =
        mixtureAudioDao.getByUniqueMixId(uniqueMixId)

    suspend fun deleteMixtureAudio(mixtureAudio: MixAudio): Result<Int> {
        try {
            // Deletes by uniqueMixId rather than by the whole entity, and returns the DAO's Int,
            // with any exception wrapped as a failure.
            val result = mixtureAudioDao.deleteByUniqueMixId(mixtureAudio.uniqueMixId)
            return Result.success(result)
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }
}
