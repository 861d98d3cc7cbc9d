package com.fenritia.cloudsleep.profile

import com.fenritia.cloudsleep.session.ClearSoundsPlaybackForAccountChange
import com.fenritia.cloudsleep.session.UserAudioSourceInspector
import com.fenritia.cloudsleep.utils.UserSession

/**
 * What ending a session clears on this device: the account's cached profile, its downloaded own
 * audio (each file queued for deletion), the sounds group's playback state, and the account's id,
 * which makes the app a guest again. The first failure stops it and is returned.
 */
object LogoutLocalStateCleaner {

    suspend fun clearLocalState(
        localUcId: String,
        clearLocalProfileCache: suspend (String) -> Unit,
        enqueueAudioDelete: (String, String) -> Unit,
        audioSourceInspector: UserAudioSourceInspector,
    ): Result<Unit> = runCatching {
        if (localUcId.isNotBlank()) {
            clearLocalProfileCache(localUcId)
            audioSourceInspector.localFiles(localUcId).forEach { enqueueAudioDelete(it, localUcId) }
        }
        ClearSoundsPlaybackForAccountChange().invoke()
        UserSession.remove("key_auth_user_id")
    }
}
