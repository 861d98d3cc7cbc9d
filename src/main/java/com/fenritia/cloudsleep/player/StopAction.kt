/*
 * Stops playback, rewinds to the default position and marks the state STOPPED. With no player,
 * only the state changes.
 */
package com.fenritia.cloudsleep.player

internal class StopAction(
    private val player: ExoPlayerAudioPlayer
) {
    suspend fun run() {
        try {
            player.player?.apply {
                // stop() leaves the player idle, which is why FadeInLauncher prepares it again on
                // STATE_IDLE.
                stop()
                seekToDefaultPosition()
            }
            player.mutableState.value = PlaybackState.STOPPED
        } catch (e: Exception) {
            val error = AudioPlayerException.PlaybackException("Failed to stop: ${e.message}")
            player.listeners.forEach { it.onError(error) }
        }
    }
}
