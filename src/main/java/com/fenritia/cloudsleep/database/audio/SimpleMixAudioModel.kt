package com.fenritia.cloudsleep.database.audio

import androidx.lifecycle.LiveData
import app.database.DatabaseManager
import com.fenritia.cloudsleep.database.CloudSleepDatabase

class SimpleMixAudioModel {
    /**
     * Built on first use, so the database is looked up only when a method first runs.
     */
    private val repository by lazy { provideRepository() }

    suspend fun getAllMixtureAudios(): List<MixAudio>? {
        return repository.getAll()
    }

    fun getAllMixtureAudiosLive(): LiveData<List<MixAudio>> {
        return repository.getAllLiveData()
    }

    suspend fun getByUniqueMixId(uniqueMixId: String): MixAudio? {
        return repository.getByUniqueMixId(uniqueMixId)
    }

    suspend fun createMixtureAudio(post: MixAudio): MixAudio? {
        // A failed insert returns null instead of passing on the error. On success the row is read
        // back by its new id, so callers get the stored values.
        val insertId = repository.createMixtureAudio(post).getOrNull()
        return if (insertId == null) {
            null
        } else {
            repository.getById(insertId)
        }
    }

    suspend fun createAllMixtureAudios(list: List<MixAudio>): Result<List<Long>> {
        return repository.createAllMixtureAudios(list)
    }

    suspend fun updateMixtureAudio(item: MixAudio): Result<Int> {
        return repository.update(item)
    }

    suspend fun deleteMixtureAudio(item: MixAudio): Boolean {
        var result = false
        try {
            repository.deleteMixtureAudio(item)
                .onSuccess {
                    // Exactly one deleted row counts as success
                    if (it == 1) {
                        result = true
                    }
                }
        } catch (e: Exception) {
            // Any failure is reported as false
        }
        return result
    }

    /** The guest's own favourite mixes (saved before any sign-in), for the first sign-in to take over. */
    suspend fun getLegacyGuestCustomMixtureAudiosForSync(): List<MixAudio> =
        repository.getAll().orEmpty().filter { it.origin == MixAudioOrigin.CUSTOM }

    /** Deletes the guest's own mixes once an account holds them; [owner] is the guest marker. */
    suspend fun deleteAllByOwner(owner: String): Result<Int> = runCatching {
        getLegacyGuestCustomMixtureAudiosForSync().sumOf { repository.deleteMixtureAudio(it).getOrThrow() }
    }

    companion object {
        /**
         * The cast throws if another database type is registered.
         */
        @JvmStatic
        fun provideRepository(): MixtureAudioRepository {
            val database = DatabaseManager.getDatabase(CloudSleepDatabase::class, CloudSleepDatabase.ALL_MIGRATIONS) as CloudSleepDatabase
            return MixtureAudioRepository(database.mixtureAudioDao())
        }
    }
}
