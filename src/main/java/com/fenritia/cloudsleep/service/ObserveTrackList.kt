/*
 * Refreshes the group's timer notifications whenever the mixer's track map emits.
 */
package com.fenritia.cloudsleep.service

import com.fenritia.cloudsleep.player.AssetAudioManager

internal suspend fun AudioPlaybackService.observeTrackList(manager: AssetAudioManager, groupId: String) {
    manager.audioMixer.trackListState.collect {
        // True when at least one track is playing, so an empty map gives false.
        updateTimerNotifications(groupId, it.values.any { state -> state.isPlaying })
    }
}
