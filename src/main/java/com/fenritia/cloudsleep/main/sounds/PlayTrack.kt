/*
 * Plays a track by calling resetMixerAndPlay with its id, path and 0.5F.
 */
package com.fenritia.cloudsleep.main.sounds

import com.fenritia.cloudsleep.service.SoundsSharedAudioViewModel

internal suspend fun SoundsSharedAudioViewModel.playTrack(trackId: String, assetPath: String) {
    resetMixerAndPlay(trackId, assetPath, 0.5F)
}
