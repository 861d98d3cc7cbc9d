/*
 * Declares what AudioMixer drives on each track's player: loadAudio must return true before the
 * mixer keeps it, playback goes through fadeIn, fadeOut and stop, and setVolume receives track
 * times global volume.
 */
package com.fenritia.cloudsleep.player

import kotlinx.coroutines.flow.StateFlow

/**
 * One track's player, as the mixer drives it (ExoPlayerAudioPlayer, through MixPlayerListener).
 */
interface AudioPlayer {
    val state: StateFlow<PlaybackState>

    fun getState(): PlaybackState

    fun addListener(listener: MixPlayerEvents)

    suspend fun loadAudio(assetPath: String): Boolean

    suspend fun fadeIn()

    suspend fun fadeOut()

    suspend fun pause()

    suspend fun resume()

    suspend fun stop()

    suspend fun release()

    suspend fun setVolume(volume: Float)

    suspend fun setLooping(looping: Boolean)
}
