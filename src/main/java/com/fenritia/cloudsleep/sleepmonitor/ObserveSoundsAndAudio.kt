/*
 * While the view is at least STARTED, reacts to each change in the sounds view model's audio state
 * or the playback session state. On each change it updates the buttons and syncs the official
 * audio cache with the host activity's active OFFICIAL items. The combined values are discarded;
 * only the fact that something changed matters.
 */
package com.fenritia.cloudsleep.sleepmonitor

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenritia.cloudsleep.audio.OfficialAudioCache
import com.fenritia.cloudsleep.main.MainActivity
import com.fenritia.cloudsleep.models.AudioOrigin
import com.fenritia.cloudsleep.playback.session.PlaybackSessionManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

internal suspend fun SleepMonitorFragment.observeSoundsAndAudio() {
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        soundsViewModel.value
            .audioState
            .combine(PlaybackSessionManager.sessionState) { _, _ -> }
            .collectLatest {
                updateButtons()
                val current = activity as? MainActivity
                if (current != null) {
                    val officialAudioIds =
                        current
                            .activeAudioItems()
                            .filter { it.originType == AudioOrigin.OFFICIAL }
                            .map { it.audioId }
                    OfficialAudioCache.sync(officialAudioIds)
                }
                updateButtons()
            }
    }
}
