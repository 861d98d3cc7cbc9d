package com.fenritia.cloudsleep.player

/**
 * What the mixer reports about its tracks to the listeners in AudioMixer.listeners.
 */
interface MixerEventListener {
    fun onTrackAdded(trackId: String)

    fun onMixingError(error: Exception)

    fun onGlobalVolumeChanged(volume: Float)

    fun onTrackVolumeChanged(trackId: String, volume: Float)

    fun onTrackStateChanged(trackId: String, state: PlaybackState)

    fun onTrackEnded(trackId: String)
}
