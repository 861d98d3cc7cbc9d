/*
 * On each mixing-state emission, refreshes the group's playback state and then updates the
 * foreground service with the emitted value.
 */
package com.fenritia.cloudsleep.service

import com.fenritia.cloudsleep.player.AssetAudioManager

internal suspend fun AudioPlaybackService.observeMixingState(manager: AssetAudioManager, groupId: String) {
    manager.audioMixer.mixingState.collect { isPlaying ->
        updatePlaybackState(groupId)
        startForegroundMusicService(isPlaying)
    }
}
