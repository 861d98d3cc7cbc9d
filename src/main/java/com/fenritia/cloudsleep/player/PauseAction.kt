/*
 * Pauses by clearing playWhenReady, which keeps the media and position so playback can resume.
 * With no player, it does nothing.
 */
package com.fenritia.cloudsleep.player

internal class PauseAction(
    private val player: ExoPlayerAudioPlayer
) {
    suspend fun run() {
        try {
            player.player?.playWhenReady = false
        } catch (e: Exception) {
            val error = AudioPlayerException.PlaybackException("Failed to pause: ${e.message}")
            player.listeners.forEach { it.onError(error) }
        }
    }
}
