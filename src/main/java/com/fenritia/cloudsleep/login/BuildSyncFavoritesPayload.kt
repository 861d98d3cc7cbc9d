package com.fenritia.cloudsleep.login

import com.google.gson.Gson

/**
 * Collects guest mixes for the post-login sync. The local listening total is included only until
 * the usage backfill is done.
 */
internal suspend fun LoginPresenter.buildSyncFavoritesPayload(): SyncPayload {
    // A blank mixId falls back to uniqueMixId, or to null if both are blank. Stored volumes such
    // as "0.8f" lose the suffix before parsing, and anything unparsable becomes 0.5.
    val mixesList = mixAudioModel.value.getLegacyGuestCustomMixtureAudiosForSync()
        .sortedWith(com.google.gson.internal.f(3))
        .map { mix ->
            SyncFavoriteMix(
                mixId = mix.mixId?.takeIf { it.isNotBlank() } ?: mix.uniqueMixId?.takeIf { it.isNotBlank() },
                name = mix.mixName,
                description = mix.mixDescription,
                audios = mix.audioMapping.map { audio ->
                    SyncFavoriteAudioItem(
                        audioId = audio.audioId,
                        originType = audio.originType,
                        assetVersion = audio.assetVersion,
                        volume = audio.volume?.removeSuffix("f")?.toFloatOrNull() ?: 0.5f,
                        frequencyMode = audio.frequencyMode,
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
