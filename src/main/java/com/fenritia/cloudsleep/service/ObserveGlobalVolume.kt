/*
 * Copies each global volume emission from the mixer into _soundState while the collecting
 * coroutine runs.
 */
package com.fenritia.cloudsleep.service

import com.fenritia.cloudsleep.player.AssetAudioManager

internal suspend fun AudioPlaybackService.observeGlobalVolume(manager: AssetAudioManager) {
    manager.audioMixer.globalVolumeState.collect { config ->
        _soundState.value = _soundState.value?.copy(globalVolume = config.globalVolume)
    }
}
