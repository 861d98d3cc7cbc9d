package com.fenritia.cloudsleep.useraudio.ui

import android.content.Context
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.audio.AudioFileConfig
import com.fenritia.cloudsleep.membership.MembershipManager
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.service.AudioConflictManager
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Tap on a row. Stops the track if it is already playing; otherwise checks the track limit, resolves the audio file
 * and hands it to the shared player, either alone or mixed with what is already playing. The row shows a loading
 * state until this returns.
 */
internal suspend fun UserAudioLibraryFragment.playAudioItem(item: AudioItemBean) {
    val myTrackId = item.trackId()
    // On the JVM, coroutine cancellation throws this CancellationException type, so it is rethrown
    // rather than reported.
    try {
        if (sharedAudioViewModel.isTrackPlaying(myTrackId)) {
            sharedAudioViewModel.takeOverPlayback()
            sharedAudioViewModel.stopTrack(myTrackId)
        } else {
            val totalPlaying: Int = sharedAudioViewModel.playingCount()
            // Queried, but the limit below does not depend on it.
            MembershipManager.isMember()
            // At most four tracks play at once; a fifth gets the limit toast.
            if (totalPlaying < 4) {
                // Loading state on the row while the file is resolved.
                adapter.setLoading(item.audioId, true)
                val context: Context = requireContext()
                val file: File = AudioFileConfig.getAudioFile(context, item)
                val audioPath: String = file.getAbsolutePath()
                val source: AudioConflictManager.AudioSource? =
                    audioConflictManager.activeSource.value
                // && binds before ||: play alone when the scene fragment owns the source, or when
                // no source is set and nothing plays; otherwise mix in.
                if ((source == AudioConflictManager.AudioSource.SCENE_FRAGMENT) || source == null &&
                    (sharedAudioViewModel.playingCount() == 0)
                ) {
                    sharedAudioViewModel.resetPlayback()
                    sharedAudioViewModel.playExclusive(myTrackId, audioPath, 0.5f, item)
                } else {
                    sharedAudioViewModel.takeOverPlayback()
                    sharedAudioViewModel.addToMix(myTrackId, audioPath, 0.5f, item)
                }
            } else {
                toast(getString(R.string.toastTxtMusicLimitLocalUsage))
            }
        }
    } catch (ce: CancellationException) {
        // No toast on cancellation.
        throw ce
    } catch (e: Exception) {
        // Any other failure, such as resolving the file, ends in a generic toast.
        toast(getString(R.string.txt_playAtStartTrack))
    } finally {
        // Runs on every exit, including the stop and limit paths that never set loading.
        adapter.setLoading(item.audioId, false)
    }
}
