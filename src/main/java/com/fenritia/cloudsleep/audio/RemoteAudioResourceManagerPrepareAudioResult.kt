/*
 * Public entry point that runs performPrepareAudio on the IO dispatcher, which its blocking
 * network and file work needs. Any exception is logged with the audio id and rethrown unchanged.
 */
package com.fenritia.cloudsleep.audio

import android.content.Context
import com.fenritia.cloudsleep.models.AudioItemBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun prepareAudioResult(
    context: Context,
    item: AudioItemBean,
    enforceMembership: Boolean,
    access: RemoteAccessContext = RemoteAccessNone,
    auth: RemoteAudioAuthorization
): AudioLoadResult {
    return try {
        withContext(Dispatchers.IO) {
            performPrepareAudio(
                item = item,
                enforceMembership = enforceMembership,
                access = access,
                auth = auth,
                context = context
            )
        }
    } catch (error: Exception) {
        // Cancellation also passes through here, is logged and is rethrown.
        RemoteAudioDiagnostics.logError("remote-resource", item.audioId, error)
        throw error
    }
}
