package com.fenritia.cloudsleep.database.audio

import app.database.DatabaseManager
import com.fenritia.cloudsleep.database.CloudSleepDatabase

/** The cached mix lists of each owner (mix_audio_cache). */
class MixAudioCacheModel {
    private val dao by lazy {
        (DatabaseManager.getDatabase(CloudSleepDatabase::class, CloudSleepDatabase.ALL_MIGRATIONS) as CloudSleepDatabase)
            .mixAudioCacheDao()
    }

    /** Drops [ownerUserId]'s cached lists. */
    suspend fun clear(ownerUserId: String): Result<Int> = runCatching { dao.deleteByOwnerUserId(ownerUserId) }
}
