/*
 * Handles an action on a liked mix. Type 0 plays the mix through the fragment's audio view model,
 * and any other type asks for confirmation before running LikeRemoveAction on it. The playing
 * track ids read from the playback service are compared with the mix's uniqueMixId, so a mix that
 * is already playing is not added again.
 */
package com.fenritia.cloudsleep.main.like

import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.database.audio.MixAudio
import com.fenritia.cloudsleep.dialog.CommonDialog
import com.fenritia.cloudsleep.service.AudioPlaybackService
import com.fenritia.cloudsleep.utils.CommonDialogLauncher

class LikeItemAction(
    private val fragment: LikeFragment,
    private val type: Int
) : (MixAudio, Int) -> Unit {

    override fun invoke(mixAudio: MixAudio, position: Int) {
        when (type) {
            0 -> {
                val audioViewModel = fragment.audioViewModel
                // When no service is bound, the set is empty, the joined string is empty, and so
                // the mix is added.
                val mixedTrackSet = (audioViewModel.serviceManager?.serviceConnection?.getService() as AudioPlaybackService?)
                    ?.getAllPlayingTracks()
                    ?.mapNotNull { it.audioId.toString() }
                    ?.toSet()
                    ?: emptySet()
                // Ids are sorted as numbers and joined with "-" to compare against uniqueMixId,
                // e.g. {"12","3"} becomes "3-12"; the set drops repeated ids.
                val playTracksString = mixedTrackSet.sortedWith(compareBy { it.toInt() }).joinToString("-") { it }
                // Play the mix unless it is already the one playing.
                if (!audioViewModel.hasActiveSounds() || playTracksString != mixAudio.uniqueMixId) {
                    // Null entries in uniqueMixBeanList are dropped before the tracks are handed
                    // over.
                    audioViewModel.addMixedTracks(mixAudio.uniqueMixBeanList.mapNotNull { it })
                }
            }
            else -> {
                // The cancel action does nothing; only the confirm action deletes, passing the
                // item's position along with the mix.
                CommonDialogLauncher.showDialog(
                    fragment.parentFragmentManager,
                    fragment.getString(R.string.delete_mix_audio_please),
                    fragment.getString(R.string.delete_mix_audio_warning),
                    fragment.getString(R.string.delete),
                    { LikeRemoveAction(fragment, position, mixAudio)() },
                    {},
                    CommonDialog.DialogPosition.BOTTOM
                )
            }
        }
    }
}
