package com.fenritia.cloudsleep.login

import com.google.gson.Gson

/**
 * Collects guest mixes for the post-login sync. The local listening total is included only until
 * the usage backfill is done.
 */
internal suspend fun LoginPresenter.buildSyncFavoritesPayload(): SyncPayload {
    // A guest mix has no server id: its uniqueMixId is sent, or null if blank. Stored volumes such
    // as "0.8f" lose the suffix before parsing, and anything unparsable becomes 0.5.
    val mixesList = mixAudioModel.value.getLegacyGuestCustomMixtureAudiosForSync()
        .sortedWith(compareBy { it.collectTime })
        .map { mix ->
            SyncFavoriteMix(
                mixId = mix.uniqueMixId.takeIf { it.isNotBlank() },
                mixName = mix.mixName,
                mixDescription = mix.mixDescription,
                audioList = mix.audioMapping.map { audio ->
                    SyncFavoriteAudioItem(
                        audioId = audio.audioId.toString(),
                        volume = audio.volume.removeSuffix("f").toFloatOrNull() ?: 0.5f,
                    )
                },
            )
        }
    val favoritesJson = Gson().toJson(mixesList) ?: "[]"
    // Negative totals are clamped to 0, so the payload never carries a negative time.
    val localTotal = soundingTimeModel.value.getTotalSoundingTime().coerceAtLeast(0)
    // The local total is only sent while the legacy usage backfill has not been done yet.
    val timeRange = if (backfillCoordinator.isBackfillDone()) {
        SyncTimeRange(localTotal = null, sendTimeRange = false)
    } else {
        SyncTimeRange(
            localTotal = localTotal,
            sendTimeRange = true,
        )
    }
    // favoriteCount counts mixes, not the audio items inside them.
    return SyncPayload(
        mixesJson = favoritesJson,
        localTotal = timeRange.localTotal,
        favoriteCount = mixesList.size,
        timeRange = timeRange,
    )
}
